/*
 * Names a database as a stage's source, together with its options.
 */
package stages

data class DatabaseSource(val name: String, val options: StageOptions)
