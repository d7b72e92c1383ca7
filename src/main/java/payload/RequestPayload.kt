/*
 * Writes method and then body, both through writeString; body may be null, and a reader must take
 * the two strings in the same order.
 */
package payload

import android.os.Parcel
import android.os.Parcelable

/** A request sent to the request service. */
class RequestPayload(val method: String, val body: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(method)
        dest.writeString(body)
    }

    override fun describeContents(): Int = 0
}
