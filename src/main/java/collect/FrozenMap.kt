/*
 * A read-only Map view over a private LinkedHashMap copy, so iteration follows first-insertion
 * order. The Builder collects entries and records whether any key repeated; build decides whether
 * that is an error.
 */
package collect

/** An unmodifiable map, made through its Builder. */
class FrozenMap private constructor(private val map: Map<Any?, Any?>) : Map<Any?, Any?> by map {
    val entryCount: Int
        get() = map.size

    class Builder(size: Int) {
        private val map = LinkedHashMap<Any?, Any?>(size)
        private var duplicate = false

        fun put(key: Any?, value: Any?): Builder {
            // The flag is sticky: once any key repeats, it stays true for every later build from
            // this Builder.
            duplicate = duplicate || map.containsKey(key)
            map[key] = value
            return this
        }

        fun putAll(entries: Iterable<Map.Entry<*, *>>): Builder {
            for (entry in entries) {
                put(entry.key, entry.value)
            }
            return this
        }

        // With throwOnDuplicate, a key put twice is an error; otherwise the last value wins.
        fun build(throwOnDuplicate: Boolean): FrozenMap {
            require(!throwOnDuplicate || !duplicate) { "Multiple entries with the same key" }
            // The copy means puts made to the Builder after build leave the returned map
            // unchanged. Example: put("a",1), put("b",2), put("a",3) gives {a=3, b=2}, with a
            // keeping its first position; build(true) on it throws IllegalArgumentException.
            return FrozenMap(LinkedHashMap(map))
        }
    }

    override fun equals(other: Any?): Boolean = map == other

    override fun hashCode(): Int = map.hashCode()

    override fun toString(): String = map.toString()

    companion object {
        fun newBuilder(size: Int): Builder = Builder(size)
    }
}
