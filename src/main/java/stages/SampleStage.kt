package stages

// value is a percentage (PERCENT) or a document count (COUNT).
data class SampleStage(val value: Number, val mode: SampleMode)
