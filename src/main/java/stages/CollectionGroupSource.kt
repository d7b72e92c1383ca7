/*
 * A data class, so two sources with an equal id and equal options compare equal.
 */
package stages

data class CollectionGroupSource(val collectionId: String, val options: StageOptions)
