package flow

fun interface ValueCollector {
    suspend fun emit(value: Any?)
}
