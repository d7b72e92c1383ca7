/*
 * getService returns a new ServiceProxy over the same binder on every call.
 */
package service

import android.os.IBinder

/** Client of the remote request service. */
class ServiceClient(private val remote: IBinder) {
    fun getService(): ServiceProxy = ServiceProxy(remote)
}
