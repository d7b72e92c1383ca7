/*
 * Replace stage mode, whose single value DEFAULT is what replace_with builds.
 */
package stages

enum class ReplaceMode { DEFAULT }
