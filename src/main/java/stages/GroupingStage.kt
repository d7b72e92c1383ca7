/*
 * Grouping stage: named accumulator expressions, group keys and stage options.
 */
package stages

data class GroupingStage(val accumulators: Map<String, Expr>, val groups: List<Any>, val options: StageOptions)
