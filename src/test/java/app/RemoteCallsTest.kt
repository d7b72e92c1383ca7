/*
 * Checks through Robolectric how two binder clients marshal calls to a fake remote service: a
 * telemetry batch sent one-way, and a request answered later through a callback binder. The Remote
 * binder records, for each transaction, the code, the flags and whatever its read lambda pulls
 * from the data parcel. That lets each test state the exact parcel layout it expects. Results are
 * observed through the TaskCompletionSource that Dispatcher.accept receives.
 */
package app

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.handlers.Dispatcher
import clients.ParcelPayload
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.RequestPayload
import service.ClientConfig
import service.ServiceClient
import telemetry.TelemetryClient

@RunWith(RobolectricTestRunner::class)
class RemoteCallsTest {
    // The remote service: records each call's code, flags and what it read from the data.
    private class Remote(val read: (Parcel) -> List<Any?>) : Binder() {
        val calls = ArrayList<List<Any?>>()

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The read lambda must consume the parcel in the order the client wrote it.
            // enforceInterface returns Unit, so that Unit is what lands first in the recorded
            // list.
            calls.add(listOf(code, flags) + read(data))
            // reply can be null, so the success header is written only when the caller supplied a
            // reply parcel.
            reply?.writeNoException()
            return true
        }
    }

    @Test
    fun telemetryIsSentOneWayAndCompletesAtOnce() {
        // Expected layout: the interface token, two ints, then the event list.
        val remote = Remote { listOf(it.enforceInterface("telemetry.ITelemetryService"), it.readInt(), it.readInt(), it.createStringArrayList()) }
        val tcs = TaskCompletionSource<Any?>()
        Dispatcher(ParcelPayload(3, listOf("e1", "e2")), 9).accept(TelemetryClient(remote), tcs)

        // The expected record is code 1 and FLAG_ONEWAY, then Unit from the interface check, the
        // ints 1 and 3 (the payload's count), and the events.
        assertEquals(listOf(listOf(1, IBinder.FLAG_ONEWAY, Unit, 1, 3, listOf("e1", "e2"))), remote.calls)
        // A one-way call has no answer to wait for, so the task is already successful with a null
        // result as soon as accept returns.
        assertTrue(tcs.task.isSuccessful)
        assertNull(tcs.task.result)
    }

    @Test
    fun serviceRequestCompletesThroughCallback() {
        val callbacks = ArrayList<IBinder>()
        val remote = Remote {
            it.enforceInterface("service.IRequestService")
            // The client writes a callback binder ahead of the request fields; keeping it lets the
            // test answer as the service would.
            callbacks.add(it.readStrongBinder())
            listOf(it.readInt(), it.readString(), it.readString())
        }
        // Each answer issues a new request, then transacts code 1 on the last saved callback with
        // a parcel holding status and result. setDataPosition(0) rewinds the parcel so the
        // callback reads from the start, and the parcel is recycled only after transact returns.
        val answer = { status: Int, result: Any? ->
            val tcs = TaskCompletionSource<Any?>()
            Dispatcher(object : ClientConfig {}, RequestPayload("get", "body")).accept(ServiceClient(remote), tcs)
            val data = Parcel.obtain().apply { writeInt(status); writeValue(result); setDataPosition(0) }
            callbacks.last().transact(1, data, null, 0)
            data.recycle()
            tcs.task
        }

        val ok = answer(0, "done")
        // The request goes out with code 2 and flags 0 (two-way), followed by 1, the method and
        // the body.
        assertEquals(listOf(2, 0, 1, "get", "body"), remote.calls[0])
        assertEquals("done", ok.result)
        val failed = answer(13, null)
        // A nonzero status fails the task, and the failure message carries that status, here 13.
        assertTrue(failed.exception!!.message!!.contains("13"))
    }
}
