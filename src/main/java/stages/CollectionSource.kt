/*
 * A collection path with its d0_2 serializer and stage options.
 */
package stages

import model.DocPath
import com.google.firebase.firestore.local.d0_2

data class CollectionSource(val path: DocPath, val serializer: d0_2, val options: StageOptions)
