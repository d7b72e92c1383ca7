/*
 * One sort key: an expression paired with the direction to sort it in.
 */
package stages

data class Ordering(val expression: Any, val direction: SortDirection)
