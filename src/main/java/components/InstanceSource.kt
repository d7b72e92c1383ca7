package components

/** Provides an instance. */
interface InstanceSource {
    fun get(): Any?
}
