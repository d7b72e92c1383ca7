/*
 * Turns nested maps into Expr trees by recursion. parseExpression reads name and args, and
 * parseArgument recurses into nested expression maps and lists. The selectable and condition entry
 * points return that same Expr, while parseAggregate wraps it in an AggregateExpr.
 */
package parsing

import com.google.firebase.firestore.FirebaseFirestore
import stages.AggregateExpr
import stages.Expr

/**
 * Parses serialized expressions {"name": .., "args": {..}}: "field" (args.field), "constant"
 * (args.value), "alias" (args.alias, args.expression); any other name is a function of its
 * arguments, each parsed when it is an expression map (or a list of them).
 */
class ExpressionParser(val firestore: FirebaseFirestore, val kind: Int) {
    fun parseExpression(map: Map<*, *>): Expr {
        // A missing name throws IllegalArgumentException; a name that is not a String throws
        // ClassCastException from the cast.
        val name = map["name"] as String? ?: throw IllegalArgumentException("Expression must have a 'name' field")
        // Missing args mean an empty map, so {"name": "now"} yields Expr("now", []).
        val args = map["args"] as Map<*, *>? ?: emptyMap<Any?, Any?>()
        // "constant" keeps args.value raw, even when it is a map. Other names keep args.values in
        // map iteration order and drop the keys, so {"left": a, "right": b} gives [a, b].
        return when (name) {
            "field" -> Expr.field(args["field"] as String?)
            "constant" -> Expr(name, listOf(args["value"]))
            "alias" -> Expr(name, listOf(args["alias"] as String, parseExpression(args["expression"] as Map<*, *>)))
            else -> Expr(name, args.values.map(::parseArgument))
        }
    }

    /**
     * Selectables and conditions use the same map format, so both just call parseExpression.
     */
    fun parseSelectable(map: Map<*, *>): Expr = parseExpression(map)

    fun parseCondition(map: Map<*, *>): Expr = parseExpression(map)

    // An aliased function keeps its alias; an unaliased one is named after the function.
    fun parseAggregate(map: Map<*, *>): AggregateExpr {
        val expr = parseExpression(map)
        // Example: an alias "total" over sum(price) gives AggregateExpr("total", sum(price)). A
        // bare {"name": "sum", ...} gives AggregateExpr("sum", Expr("sum", ...)), so the function
        // name doubles as the alias.
        return if (expr.name == "alias") AggregateExpr(expr.args[0] as String, expr.args[1] as Expr) else AggregateExpr(expr.name, expr)
    }

    /**
     * A map without "name" stays a raw map. Lists are mapped element by element, so nested lists
     * of expressions are parsed too.
     */
    private fun parseArgument(value: Any?): Any? = when {
        value is Map<*, *> && value.containsKey("name") -> parseExpression(value)
        value is List<*> -> value.map(::parseArgument)
        else -> value
    }
}
