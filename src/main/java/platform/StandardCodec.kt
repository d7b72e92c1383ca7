/*
 * Each operation borrows a pooled Parcel. write fills one and copies its marshalled bytes into a
 * direct ByteBuffer; read copies a buffer's bytes into one and rewinds it. Both recycle the Parcel
 * afterwards, and values go through writeValue and readValue, so only types a Parcel can marshal
 * may be sent.
 */
package platform

import android.os.Parcel
import calls.MethodResult
import com.google.firebase.firestore.local.d0_2
import java.nio.ByteBuffer

/**
 * Binary codec on android.os.Parcel. A call is the method name then the arguments; a success
 * envelope is 0 then the value; an error envelope is 1 then code, message and details.
 */
class StandardCodec private constructor() : MethodCodec {
    override fun encodeMethodCall(call: d0_2): ByteBuffer = write {
        // call.b must be a String here; any other type throws ClassCastException.
        it.writeString(call.b as String)
        it.writeValue(call.c_2)
    }

    override fun decodeMethodCall(message: ByteBuffer): d0_2 = read(message) {
        // readValue uses this class's loader to resolve Parcelable or Serializable classes found
        // in the data.
        d0_2(it.readString(), it.readValue(javaClass.classLoader))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = write {
        // The 4-byte tag 0 tells decodeEnvelope that a value follows.
        it.writeInt(0)
        it.writeValue(result)
    }

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer = write {
        // Tag 1 marks an error; message may be null, and writeString records that.
        it.writeInt(1)
        it.writeString(code)
        it.writeString(message)
        it.writeValue(details)
    }

    override fun decodeEnvelope(envelope: ByteBuffer, result: MethodResult) = read(envelope) {
        val loader = javaClass.classLoader
        // Any tag other than 0 is read as an error, and the code read back must be non-null.
        if (it.readInt() == 0) {
            result.success(it.readValue(loader))
        } else {
            result.error(it.readString()!!, it.readString(), it.readValue(loader))
        }
    }

    private fun write(block: (Parcel) -> Unit): ByteBuffer {
        val parcel = Parcel.obtain()
        // finally recycles the Parcel even when block throws, so it always goes back to the pool.
        try {
            block(parcel)
            val bytes = parcel.marshall()
            // marshall copies the data out before recycle. flip then sets position 0 and the limit
            // to the size, so 12 marshalled bytes read back as exactly 12.
            return ByteBuffer.allocateDirect(bytes.size).put(bytes).also { it.flip() }
        } finally {
            parcel.recycle()
        }
    }

    private fun <T> read(buffer: ByteBuffer, block: (Parcel) -> T): T {
        // A duplicate is read so the caller's buffer position stays where it was.
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        val parcel = Parcel.obtain()
        try {
            // unmarshall leaves the data position at the end; resetting it to 0 makes block read
            // from the first value instead of past the data.
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return block(parcel)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        @JvmField
        val INSTANCE = StandardCodec()
    }
}
