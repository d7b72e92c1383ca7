// Stand-in for the engine's spell-check plugin: the device's spell-checker service is not here,
// so a word is misspelt when it is not in the given word list.
package io.flutter.plugin.editing

import calls.MethodResult

class g(private val words: Set<String>) {
    // Replies with the spans [start, end, word] of the words of text that are not in the list.
    fun a(locale: String?, text: String?, result: MethodResult) {
        checkNotNull(text) { "No text to spell check" }
        val spans = ArrayList<Any?>()
        for (match in Regex("[\\p{L}']+").findAll(text)) {
            if (match.value.lowercase() !in words) {
                spans.add(arrayListOf(match.range.first, match.range.last + 1, match.value))
            }
        }
        result.success(spans)
    }
}
