/*
 * Union stage whose other value carries its own list of stages.
 */
package stages

import com.google.firebase.firestore.f0_2

data class UnionStage(val other: f0_2)
