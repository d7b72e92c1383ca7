/*
 * Writes version and then events, so a reader must take an int and then a string list, in that
 * order.
 */
package clients

import android.os.Parcel
import android.os.Parcelable

/** Telemetry data sent to the telemetry service. */
class ParcelPayload(val version: Int, val events: List<String>) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(version)
        dest.writeStringList(events)
    }

    override fun describeContents(): Int = 0
}
