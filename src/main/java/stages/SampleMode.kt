/*
 * How a sample stage reads its value: as a percentage or as a count.
 */
package stages

enum class SampleMode { PERCENT, COUNT }
