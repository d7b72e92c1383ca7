/*
 * Offset stage; an offset argument of 2 builds OffsetStage(2).
 */
package stages

data class OffsetStage(val offset: Int)
