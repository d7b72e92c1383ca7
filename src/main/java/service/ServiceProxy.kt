/*
 * Makes one blocking transaction per callRemote, with flags 0. The proxy owns both parcels and
 * recycles them in finally, even when transact or readException throws.
 */
package service

import android.os.IBinder
import android.os.Parcel

class ServiceProxy(val remote: IBinder) {
    val descriptor: String = "service.IRequestService"

    // A two-way call; an exception that the remote side wrote into the reply is thrown here.
    fun callRemote(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            // data is recycled too, so the caller must not reuse it after the call.
            data.recycle()
            reply.recycle()
        }
    }
}
