/*
 * A plain class, so equality is by identity and the paths array is never compared.
 */
package stages

import model.DocPath

class DocumentsSource(val paths: Array<DocPath>, val options: StageOptions)
