/*
 * Unnest stage; an index_field argument lands in its options.
 */
package stages

data class UnnestStage(val selectable: Any, val options: StageOptions)
