package flow

interface ValueStream {
    suspend fun runSuspend(collector: ValueCollector)
}
