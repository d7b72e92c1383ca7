/*
 * Stage built from replace_with: the expression and a ReplaceMode.
 */
package stages

data class ReplaceStage(val expression: Any, val mode: ReplaceMode)
