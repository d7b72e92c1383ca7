/*
 * Nearest-neighbour stage: vector field, query vector, distance measure and options.
 */
package stages

data class NearestStage(val field: Expr, val vector: VectorLiteral, val measure: DistanceKind, val options: NearestOptions)
