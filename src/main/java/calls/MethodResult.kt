/*
 * The three ways to answer one call; Channel turns each into a single reply.
 */
package calls

/** Receives the answer to one method call. */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
