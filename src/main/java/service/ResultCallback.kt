/*
 * Completes the caller-supplied TaskCompletionSource from inside onTransact, on whichever thread
 * delivers the transaction. The Task built from tcs then sees the remote outcome.
 */
package service

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The binder the remote side answers through: it transacts with a status code (0 = success) and
 * the result, and the task completes with the result or with an exception naming the status.
 */
class ResultCallback(val kind: Int, private val tcs: TaskCompletionSource<*>) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Status and result must arrive in this order: an int, then a value readable by readValue.
        val status = data.readInt()
        val result = data.readValue(javaClass.classLoader)
        @Suppress("UNCHECKED_CAST")
        val task = tcs as TaskCompletionSource<Any?>
        if (status == 0) {
            task.setResult(result)
        } else {
            // Example: status 3 fails the task with "Remote call failed with status 3".
            task.setException(IllegalStateException("Remote call failed with status $status"))
        }
        // Returns true whatever the transaction code. A second transaction would throw, since a
        // task can be completed only once.
        return true
    }
}
