package datastate

/** A state of the cache; version orders VersionedState updates. */
open class CacheState(val version: Long)
