package service

import android.os.Parcel
import android.os.Parcelable

object ParcelWriter {
    // 1 and the value's fields, or 0 for null.
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
