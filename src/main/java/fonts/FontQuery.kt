package fonts

/** A query for a downloadable font from a provider. */
class FontQuery(
    val authority: String,
    val packageName: String,
    val query: String,
    val certificates: List<List<ByteArray>>,
    val systemFont: String?,
    val variationSettings: String?,
)
