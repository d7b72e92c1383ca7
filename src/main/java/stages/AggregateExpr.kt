package stages

/** An aggregate function with the alias its result is stored under. */
data class AggregateExpr(val alias: String, val function: Expr)
