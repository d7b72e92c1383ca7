/*
 * Three distance measures; their ordinals follow COSINE, DOT_PRODUCT, EUCLIDEAN.
 */
package stages

enum class DistanceKind { COSINE, DOT_PRODUCT, EUCLIDEAN }
