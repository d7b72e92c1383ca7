/*
 * A data class, so equal name and args compare equal; field(path) builds the same Expr("field",
 * [path]) that ExpressionParser produces.
 */
package stages

/**
 * A pipeline expression: "field" (args: the path), "constant" (args: the value), "alias" (args:
 * the alias and the expression) or a function of its argument expressions.
 */
data class Expr(val name: String, val args: List<Any?>) {
    companion object {
        fun field(path: String?): Expr = Expr("field", listOf(path))
    }
}
