/*
 * Writes an optional Parcelable with a presence marker, with flags fixed at 0.
 */
package service

import android.os.Parcel
import android.os.Parcelable

object ParcelWriter {
    // 1 and the value's fields, or 0 for null.
    fun writeParcelable(parcel: Parcel, value: Parcelable?) = parcel.writeTypedObject(value, 0)
}
