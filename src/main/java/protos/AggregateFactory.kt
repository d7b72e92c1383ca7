/*
 * Immutable: withAccumulators builds the first instance with no groups, and withGroups returns a
 * new instance with the same accumulators and the given groups.
 */
package protos

import stages.AggregateExpr
import stages.Expr

/** An aggregate stage: accumulators by alias, and the groups they are computed over. */
class AggregateFactory private constructor(val accumulators: Map<String, Expr>, val groups: List<Any>) {
    /**
     * Replaces any earlier groups rather than adding to them; the signature requires at least one
     * group.
     */
    fun withGroups(first: Any, vararg rest: Any): AggregateFactory = AggregateFactory(accumulators, listOf(first, *rest))

    companion object {
        fun withAccumulators(first: AggregateExpr, vararg rest: AggregateExpr?): AggregateFactory {
            val accumulators = LinkedHashMap<String, Expr>()
            // Null extras are skipped. A repeated alias keeps its first position but the last
            // function, so total=a, null, total=b gives {total: b}.
            for (aggregate in listOf(first, *rest).filterNotNull()) {
                accumulators[aggregate.alias] = aggregate.function
            }
            return AggregateFactory(accumulators, emptyList())
        }
    }
}
