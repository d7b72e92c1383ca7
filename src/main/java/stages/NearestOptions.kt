/*
 * Options of a nearest-neighbour stage, held as one StageOptions value.
 */
package stages

data class NearestOptions(val options: StageOptions)
