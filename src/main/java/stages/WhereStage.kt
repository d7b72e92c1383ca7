/*
 * Filter stage: the where condition expression and its stage options.
 */
package stages

data class WhereStage(val condition: Any, val options: StageOptions)
