/*
 * Limit stage; a limit argument of 10 builds LimitStage(10, StageOptions.EMPTY).
 */
package stages

data class LimitStage(val limit: Int, val options: StageOptions)
