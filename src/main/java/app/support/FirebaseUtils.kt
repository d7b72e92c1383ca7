/*
 * Collects helpers for a Firebase-backed app: an abstract base class and a companion object of
 * static functions that share no state. The base class keeps one variant number, which decides
 * whether toString goes through the abstract describe hook. It also has a typeface builder that
 * loads a font resource through a temporary file, and leaves the other hooks (futures, fonts,
 * filters, handlers) to subclasses. The companion object turns storage metadata into a map and
 * writes values into an index encoding, recursing through maps and arrays. It also builds and runs
 * Firestore pipelines from lists of stage maps, converts enrolled second factors, finds the system
 * emoji font provider, and handles logging, files and classes.
 */
package app.support

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat.FontInfo

import auth.SignInProviderBuilder

import collect.FrozenMap

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.P_2
import com.google.android.gms.internal.firebase_auth_api.o0_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.f0_2
import com.google.firebase.firestore.local.d0_2
import com.google.firebase.storage.j_2

import continuations.GuardedResumable

import emoji.FontEmojiConfig
import emoji.FontMetadataLoader
import emoji.SignatureHelperV28

import encoding.IndexEncoder

import fonts.FontQuery

import futures.FutureBase
import futures.ListenerNode
import futures.WaitNode

import helpers.SignatureHelper

import holders.ValueHolder

import java.io.File
import java.io.IOException
import java.util.Collections

import kotlin.coroutines.Continuation

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

import mfa.FactorInfo
import mfa.PhoneFactorInfo
import mfa.TotpFactorInfo

import model.DocPath
import model.ValueUtil

import nodes.Node

import parsing.ExpressionParser

import protos.AggregateFactory
import protos.ProtoValue

import stages.AggregateExpr
import stages.CollectionGroupSource
import stages.CollectionSource
import stages.DatabaseSource
import stages.DistanceKind
import stages.DocumentsSource
import stages.Expr
import stages.GroupingStage
import stages.LimitStage
import stages.NearestOptions
import stages.NearestStage
import stages.OffsetStage
import stages.Ordering
import stages.ReplaceMode
import stages.ReplaceStage
import stages.SampleMode
import stages.SampleStage
import stages.SortDirection
import stages.StageOptions
import stages.UnionStage
import stages.UnnestStage
import stages.VectorLiteral
import stages.WhereStage

/**
 * Utility functions and APIs.
 */
public abstract class FirebaseUtils {
    /**
     * Set once by whichever constructor runs and never changed afterwards; toString reads it to
     * choose its output.
     */
    @JvmField
    public val variant: Int

    /**
     * Lets a subclass pick the variant; 3 is the only value this class handles specially.
     */
    public constructor(variant: Int) {
        this.variant = variant
    }

    /**
     * Without an argument the variant is 20, which toString treats like any value other than 3.
     */
    public constructor() {
        variant = 20
    }

    /**
     * This base version always throws, so calling it is valid only on a subclass that overrides
     * it.
     */
    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Copies the raw resource into a temporary file and creates the typeface from that file's
     * path. It returns null when no temporary file can be had, when the copy reports failure, or
     * when the platform throws a RuntimeException while reading the font. Exceptions of other
     * kinds still propagate, but in every case the finally block deletes the temporary file.
     */
    open fun createFromResource(context: Context, resources: Resources, id: Int, path: String, style: Int): Typeface? {
        // With no temporary file there is nothing to copy into, so the method gives up at once
        // instead of throwing.
        val file = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            // A false result from the copy means the file may be partial; returning here still
            // runs the finally block, so the file is removed.
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null
            }
            // The typeface is created before the finally block deletes the file, because creation
            // needs the copy to exist.
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            // Typeface.createFromFile throws a RuntimeException when the file cannot be read as a
            // font; that case becomes a null result, like the other failures.
            return null
        } finally {
            // The temporary copy is only needed while the typeface is being created.
            file.delete()
        }
    }

    /**
     * Returns a string representation of the object.
     */
    public override fun toString(): String {
        // Only variant 3 turns describe() into a string; every other variant falls back to the
        // default identity string of Any. For example, a default-constructed object (variant 20)
        // never calls describe().
        return when (variant) {
            3 -> describe().toString()
            else -> super.toString()
        }
    }

    /**
     * The abstract members below have no shared code here; each concrete subclass supplies them,
     * and toString relies on describe() when the variant is 3.
     */
    abstract fun visit(node: Node)

    abstract fun handle(value: Any?)

    abstract fun setNext(waiter: WaitNode?, next: WaitNode?)

    abstract fun setThread(waiter: WaitNode?, thread: Thread?)

    abstract fun withHandler(name: String, handler: (Any?) -> Any?): FirebaseUtils

    abstract fun setEnabled(enabled: Boolean)

    abstract fun setAllCaps(allCaps: Boolean)

    /**
     * The three compare-and-set hooks take the FutureBase, an expected value and a replacement,
     * and return a Boolean result to the caller.
     */
    abstract fun compareAndSetListeners(future: FutureBase, expected: ListenerNode?, update: ListenerNode?): Boolean

    abstract fun compareAndSetValue(future: FutureBase, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: FutureBase, expected: WaitNode?, update: WaitNode?): Boolean

    abstract fun create(): Any?

    abstract fun createFromFontFamily(context: Context, entry: FontFamilyFilesResourceEntry, resources: Resources, id: Int): Typeface?

    abstract fun createFromFonts(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    abstract fun describe(): Any

    /**
     * Both take-hooks receive the FutureBase and hand back a node of the matching kind, or null.
     */
    abstract fun takeListeners(future: FutureBase): ListenerNode?

    abstract fun takeWaiters(future: FutureBase): WaitNode?

    abstract fun getFilters(filters: Array<InputFilter>): Array<InputFilter>

    public companion object {

        /** Converts storage metadata into the map sent over the platform channel. */
        @JvmStatic
        fun storageMetadataToMap(metadata: j_2?): HashMap<String, Any?>? {
            // A null metadata object gives a null map rather than an empty one, so callers can
            // tell "no metadata" apart from "metadata with no fields".
            if (metadata == null) {
                return null
            }
            // Only a few keys are always present: fullPath, size, creationTimeMillis,
            // updatedTimeMillis and customMetadata. Every other key is added only when its value
            // is non-null.
            val map = HashMap<String, Any?>()
            // A missing path first becomes "" so that the emptiness check below covers both the
            // null and the empty case.
            var name: String? = metadata.a
            if (name == null) {
                name = ""
            }
            // An empty path leaves name null, and the name key is then left out of the map
            // entirely.
            if (TextUtils.isEmpty(name)) {
                name = null
            } else {
                // The name is the last segment of the full path.
                val lastSlash = name.lastIndexOf('/')
                // Without a slash the whole path is the name; for example "photo.png" stays
                // "photo.png" and "images/cat.png" becomes "cat.png". A trailing slash, as in
                // "a/b/", gives "", which is non-null and so is still written.
                if (lastSlash != -1) {
                    name = name.substring(lastSlash + 1)
                }
            }
            // Reached with null only when the path was null or empty.
            if (name != null) {
                map["name"] = name
            }
            // Bucket, generation and metadataGeneration are optional and copied as-is when
            // present.
            val bucket: String? = metadata.b
            if (bucket != null) {
                map["bucket"] = bucket
            }
            val generation: String? = metadata.c
            if (generation != null) {
                map["generation"] = generation
            }
            val metadataGeneration: String? = metadata.e
            if (metadataGeneration != null) {
                map["metadataGeneration"] = metadataGeneration
            }
            // Unlike name, fullPath is always written, with "" standing in for a null path.
            val fullPath: String? = metadata.a
            map["fullPath"] = fullPath ?: ""
            // The size value is copied without conversion or a null check.
            map["size"] = metadata.h
            // Both timestamps go through the same IndexEncoder.parseTimeMillis call, so the two
            // keys always hold values of the same form.
            map["creationTimeMillis"] = IndexEncoder.parseTimeMillis(metadata.f)
            map["updatedTimeMillis"] = IndexEncoder.parseTimeMillis(metadata.g)
            val md5Hash: String? = metadata.i
            if (md5Hash != null) {
                map["md5Hash"] = md5Hash
            }
            // Each of the five content properties below is read from its holder's c_2 value, cast
            // to String?, and added only when non-null; a value of another type would make the
            // cast throw.
            val cacheControl = metadata.j.c_2 as String?
            if (cacheControl != null) {
                map["cacheControl"] = cacheControl
            }
            val contentDisposition = metadata.k.c_2 as String?
            if (contentDisposition != null) {
                map["contentDisposition"] = contentDisposition
            }
            val contentEncoding = metadata.l.c_2 as String?
            if (contentEncoding != null) {
                map["contentEncoding"] = contentEncoding
            }
            val contentLanguage = metadata.m.c_2 as String?
            if (contentLanguage != null) {
                map["contentLanguage"] = contentLanguage
            }
            val contentType = metadata.d.c_2 as String?
            if (contentType != null) {
                map["contentType"] = contentType
            }
            // customMetadata is always put in the map, as an empty map when there are no entries.
            val customMetadata = HashMap<String, String>()
            // The keys are iterated and each value is looked up again; the holder's c_2 value must
            // be a Map of String keys, or the cast throws.
            for (key in (metadata.n.c_2 as Map<String, String?>).keys) {
                var value: String?
                if (TextUtils.isEmpty(key)) {
                    value = null
                } else {
                    value = (metadata.n.c_2 as Map<String, String?>)[key]
                }
                if (value == null) {
                    value = ""
                }
                customMetadata[key] = value
            }
            // Stored after the loop, so the map holds the fully converted copy rather than the
            // source map.
            map["customMetadata"] = customMetadata
            return map
        }

        /** Writes the index encoding of a value; each type starts with its own label. */
        @JvmStatic
        fun encodeValue(value: ProtoValue, encoder: IndexEncoder) {
            // Dispatches on the value's type case. Every branch writes its type label first, and
            // maps, arrays and vectors recurse into this method for their nested values.
            when (value.getValueTypeCase()) {
                // Null carries no payload: the label alone is the whole encoding.
                ProtoValue.ValueKind.NULL_VALUE -> encoder.writeLong(5)
                // The label comes first, then the flag as 1 for true or 0 for false.
                ProtoValue.ValueKind.BOOLEAN_VALUE -> {
                    encoder.writeLong(10)
                    encoder.writeLong(if (value.getBooleanValue()) 1L else 0L)
                }
                ProtoValue.ValueKind.DOUBLE_VALUE -> {
                    val d: Double = value.getDoubleValue()
                    // Every NaN gets its own label and no payload, so all NaN values encode
                    // identically and never reach writeDouble.
                    if (java.lang.Double.isNaN(d)) {
                        encoder.writeLong(13) // Canonical NAN
                        return
                    }
                    // Doubles and integers share label 15, so an integer 3 and a double 3.0
                    // produce the same bytes.
                    encoder.writeLong(15)
                    // Normalize -0.0 to 0.0.
                    if (d == -0.0) {
                        encoder.writeDouble(0.0)
                        return
                    }
                    encoder.writeDouble(d)
                }
                ProtoValue.ValueKind.INTEGER_VALUE -> {
                    // Converting from Long to Double loses precision above 2^53; for example, 2^53
                    // + 1 and 2^53 produce the same encoding.
                    encoder.writeLong(15)
                    // Encode as a double because we do not have integer indexes
                    encoder.writeDouble(value.getIntegerValue().toDouble())
                }
                ProtoValue.ValueKind.TIMESTAMP_VALUE -> {
                    // The label is followed by the two components returned by x() and w(), in that
                    // order, the second widened to Long.
                    val ts = value.getTimestampValue()
                    encoder.writeLong(20)
                    encoder.writeLong(ts.x())
                    encoder.writeLong(ts.w().toLong())
                }
                ProtoValue.ValueKind.STRING_VALUE -> {
                    val s: String = value.getStringValue()
                    // Strings, bytes, maps and arrays are all closed by the same trailing
                    // writeLong(2) after their variable-length content; references are not.
                    encoder.writeLong(25)
                    encoder.writeString(s)
                    encoder.writeLong(2)
                }
                ProtoValue.ValueKind.BYTES_VALUE -> {
                    // Bytes use the same layout as strings: label, payload, closing value.
                    encoder.writeLong(30)
                    encoder.writeBytes(value.getBytesValue())
                    encoder.writeLong(2)
                }
                ProtoValue.ValueKind.REFERENCE_VALUE -> {
                    // Only the segments after the first five are written, each preceded by 60. For
                    // "projects/p/databases/d/documents/users/u1" (7 segments), only "users" and
                    // "u1" are written. A path of five or fewer segments writes the label alone.
                    val key: String = value.getReferenceValue()
                    // Encode as the path after the database name
                    encoder.writeLong(37)
                    val path = DocPath.fromString(key)
                    val size = path.segments.size
                    // Skip the first 5 segments (the database name)
                    for (i in 5 until size) {
                        val segment: String = path.segmentAt(i)
                        encoder.writeLong(60)
                        encoder.writeString(segment)
                    }
                }
                ProtoValue.ValueKind.GEO_POINT_VALUE -> {
                    val point = value.getGeoPointValue()
                    // Latitude is written before longitude, each as a double after the label.
                    encoder.writeLong(45)
                    encoder.writeDouble(point.getLatitude())
                    encoder.writeDouble(point.getLongitude())
                }
                ProtoValue.ValueKind.MAP_VALUE -> {
                    // Sentinel values are encoded as a terminating type indicator.
                    if (ValueUtil.MAX_VALUE_TYPE == value.getMapValue().getFields()["__type__"]) {
                        encoder.writeLong(Int.MAX_VALUE.toLong())
                        return
                    }
                    // Special-case vector
                    if (ValueUtil.isVector(value)) {
                        val fields = value.getMapValue().getFields()
                        encoder.writeLong(53)
                        val count = (fields["value"] as ProtoValue).getArrayValue().getValuesCount()
                        encoder.writeLong(15)
                        encoder.writeLong(count.toLong())
                        encoder.writeLong(25)
                        encoder.writeString("value")
                        encodeValue(fields["value"] as ProtoValue, encoder)
                        return
                    }
                    // Entries are written in the order getFields() iterates them; this method does
                    // no sorting of its own.
                    val map = value.getMapValue()
                    encoder.writeLong(55)
                    // Each key is written as a string with label 25 but without the closing value
                    // that standalone strings get, and is followed by the recursive encoding of
                    // its value.
                    for (entry in map.getFields().entries) {
                        val key = entry.key
                        val entryValue = entry.value
                        encoder.writeLong(25)
                        encoder.writeString(key)
                        encodeValue(entryValue, encoder)
                    }
                    encoder.writeLong(2)
                }
                ProtoValue.ValueKind.ARRAY_VALUE -> {
                    val values = value.getArrayValue()
                    encoder.writeLong(50)
                    // Elements are encoded recursively in array order, so nested arrays and maps
                    // are written depth-first.
                    for (element in values.getValues()) {
                        encodeValue(element, encoder)
                    }
                    encoder.writeLong(2)
                }
                else -> throw IllegalArgumentException(
                    "unknown index value type " + value.getValueTypeCase()
                )
            }
        }

        // Returns c + 1 for 0 through 14 and maps 16 to 17; every other input, including 15, 17
        // and negative numbers, gives 0. For example, 14 gives 15 while 15 gives 0.
        @JvmStatic
        fun incrementIndex(c: Int): Int {
            return when (c) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                6 -> 7
                7 -> 8
                8 -> 9
                9 -> 10
                10 -> 11
                11 -> 12
                12 -> 13
                13 -> 14
                14 -> 15
                16 -> 17
                else -> 0
            }
        }

        /** Converts enrolled factor data into phone or TOTP factor info. */
        @JvmStatic
        fun toFactorInfo(info: o0_2?): FactorInfo? {
            // A null input and an entry with neither a phone number nor TOTP data both give null.
            if (info != null) {
                // A non-empty phone field takes priority, so an entry holding both a phone number
                // and TOTP data becomes a PhoneFactorInfo.
                if (!TextUtils.isEmpty(info.a)) {
                    val uid = info.b
                    val displayName = info.c_2
                    val enrolledAt = info.d
                    val phoneNumber = info.a
                    Preconditions.checkNotEmpty(phoneNumber)
                    // The phone constructor takes enrolledAt first, while the TOTP constructor
                    // below takes uid first; the same three fields must stay in each constructor's
                    // own order.
                    return PhoneFactorInfo(enrolledAt, uid, displayName, phoneNumber)
                }
                val totpInfo = info.e
                if (totpInfo != null) {
                    val uid = info.b
                    val displayName = info.c_2
                    val enrolledAt = info.d
                    // Reached only when the phone field is null or empty and the TOTP data is
                    // present.
                    return TotpFactorInfo(uid, displayName, enrolledAt, totpInfo)
                }
            }
            return null
        }

        // Never returns null: a null or empty input yields a new empty list. Entries that convert
        // to null are dropped, so [phone entry, null, entry with neither] gives a list of one.
        @JvmStatic
        fun toFactorInfoList(list: List<*>?): ArrayList<FactorInfo> {
            if (list != null && !list.isEmpty()) {
                val result = ArrayList<FactorInfo>()
                // The unchecked cast means an element of another type fails with
                // ClassCastException once it is passed to toFactorInfo.
                for (info in list as List<o0_2?>) {
                    val factor = toFactorInfo(info)
                    if (factor != null) {
                        result.add(factor)
                    }
                }
                return result
            }
            return ArrayList()
        }

        /** Mixes a hash code with the Murmur3 constants. */
        @JvmStatic
        fun mixHash(hash: Int): Int {
            // Multiplying in Long and then calling toInt keeps only the low 32 bits, which is the
            // same wrapping result as an Int multiplication.
            return (Integer.rotateLeft((hash * -862048943L).toInt(), 15) * 461845907L).toInt()
        }

        // A transform, when given, decides the text entirely; its result must be a CharSequence or
        // null, or the cast throws.
        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> Any?)?) {
            if (transform != null) {
                builder.append(transform.invoke(element) as CharSequence?)
                return
            }
            // A null element is appended by StringBuilder as the text "null".
            if (element == null || element is CharSequence) {
                builder.append(element)
                return
            }
            // A Char is appended as a single character, not through toString.
            if (element is Char) {
                builder.append(element)
                return
            }
            builder.append(element.toString())
        }

        /** Builds a pipeline from its serialized stages; the first stage must be a source. */
        @JvmStatic
        fun buildPipeline(firestore: FirebaseFirestore, stages: List<*>): f0_2? {
            // An empty list is rejected before any work is done, so the client is never started
            // for it.
            if (stages.isEmpty()) {
                throw IllegalArgumentException("Pipeline must have at least one stage (source).")
            }
            // One parser is shared by all stages in this call; a nested union builds its own
            // parser through recursion.
            val parser = ExpressionParser(firestore, 5)
            val client = firestore.k
            val databaseId = firestore.c
            val reader = firestore.h
            // The client is started before any source or reference is resolved from this Firestore
            // instance.
            client.ensureStarted()
            // Stays null until the first stage sets it; every later stage dereferences it with !!,
            // which is safe only because the first stage always assigns or throws.
            var pipeline: f0_2? = null
            for (i in stages.indices) {
                // Each stage must be a Map with a string "stage" name; a non-map element throws
                // ClassCastException.
                val stage = stages[i] as Map<*, *>
                val name = stage["stage"] as String?
                    ?: throw IllegalArgumentException("Stage must have a 'stage' field")
                // "documents" takes a list of {"path": ..} maps; every other stage takes a map.
                val args = stage["args"] as? Map<*, *>
                // Only the first stage may be a source, and only source names are accepted there;
                // a source name in a later position reaches the unknown-stage error.
                if (i == 0) {
                    // The raw value is checked instead of args because "documents" passes a List,
                    // which the safe cast turns into null. Only "database" may omit its arguments.
                    if (stage["args"] == null && "database" != name) {
                        throw IllegalArgumentException("Stage args must not be null for stage: " + name)
                    }
                    when (name) {
                        "collection" -> {
                            // A missing "path" or a non-string value throws from the cast.
                            val path = args!!["path"] as String
                            val collection = firestore.b(path)
                            val options = StageOptions.EMPTY
                            val owner = collection.b
                            // The collection must come from the same database and app as the source.
                            val sameInstance = owner.c == databaseId && run {
                                val ownerApp = owner.g
                                val ownerKey: String?
                                if (ownerApp != null) {
                                    ownerApp.ensureUsable()
                                    ownerKey = ownerApp.options?.instanceKey
                                } else {
                                    ownerKey = null
                                }
                                val sourceApp = firestore.g
                                val sourceKey: String?
                                if (sourceApp != null) {
                                    sourceApp.ensureUsable()
                                    sourceKey = sourceApp.options?.instanceKey
                                } else {
                                    sourceKey = null
                                }
                                ownerKey == sourceKey
                            }
                            if (!sameInstance) {
                                throw IllegalArgumentException("Invalid CollectionReference. The Firestore instance of the CollectionReference must match the Firestore instance of the PipelineSource.")
                            }
                            // The collection source is built from the collection's own path, with
                            // a serializer for this database id.
                            val collectionPath = DocPath.fromString(collection.a_3.f.c())
                            val serializer = d0_2(databaseId)
                            pipeline = f0_2(firestore, reader, listOf(CollectionSource(collectionPath, serializer, options)))
                        }
                        "collection_group" -> {
                            // Here "path" holds a collection id, which applies to collections of
                            // that id at any depth.
                            val collectionId = args!!["path"] as String
                            pipeline = f0_2(firestore, reader, listOf(CollectionGroupSource(collectionId, StageOptions.EMPTY)))
                        }
                        "documents" -> {
                            // The arguments must be a List of maps, each with a "path" string, or
                            // the cast throws.
                            val documentMaps = stage["args"] as List<*>
                            val references = ArrayList<com.google.firebase.firestore.p_2>()
                            for (documentMap in documentMaps as List<Map<*, *>>) {
                                references.add(firestore.d(documentMap["path"] as String?))
                            }
                            val documents = references.toTypedArray()
                            // Every reference is checked before any path is collected, so a single
                            // foreign reference rejects the whole stage.
                            for (reference in documents) {
                                if (reference.b.c != databaseId) {
                                    throw IllegalArgumentException("Provided document reference is from a different Firestore instance.")
                                }
                            }
                            val paths = ArrayList<DocPath>(documents.size)
                            for (reference in documents) {
                                paths.add(DocPath.fromString(reference.d()))
                            }
                            pipeline = f0_2(firestore, reader, listOf(DocumentsSource(paths.toTypedArray(), StageOptions.EMPTY)))
                        }
                        "database" -> {
                            // This source needs no arguments, so its args may be null.
                            pipeline = f0_2(firestore, reader, listOf(DatabaseSource("database", StageOptions.EMPTY)))
                        }
                        else -> {
                            // Any other first stage, including a transform such as "where", is
                            // rejected by name.
                            throw IllegalArgumentException(
                                "First stage must be one of: collection, collection_group, documents, database. Got: " + name
                            )
                        }
                    }
                } else {
                    // Each later stage passes its parsed arguments to a pipeline method and
                    // replaces pipeline with the returned value, so stages apply in list order.
                    when (name) {
                        "offset" -> {
                            // Number.toInt truncates, so an offset of 2.9 becomes 2.
                            val offset = (args!!["offset"] as Number).toInt()
                            pipeline = pipeline!!.b(OffsetStage(offset))
                        }
                        "sample" -> {
                            // Only the exact type "percentage" gives a fractional sample; any
                            // other type, including a missing one, counts documents. For example,
                            // {"type": "documents", "value": 10} samples 10.
                            if ("percentage" == args!!["type"] as String?) {
                                val percentage: Double = (args["value"] as Number).toDouble()
                                pipeline = pipeline!!.b(SampleStage(percentage, SampleMode.PERCENT))
                            } else {
                                val count: Int = (args["value"] as Number).toInt()
                                pipeline = pipeline!!.b(SampleStage(count, SampleMode.COUNT))
                            }
                        }
                        "select" -> {
                            // A missing or empty list is rejected before parsing starts.
                            val expressions = args!!["expressions"] as List<*>?
                            if (expressions == null || expressions.isEmpty()) {
                                throw IllegalArgumentException("'select' requires at least one expression")
                            }
                            // Only the first entry is parsed as a selectable; the rest go through
                            // parseExpression.
                            val first = parser.parseSelectable(expressions[0] as Map<*, *>)
                            if (expressions.size == 1) {
                                pipeline = pipeline!!.f(first)
                            } else {
                                val rest = Array<Any>(expressions.size - 1) { k ->
                                    parser.parseExpression(expressions[k + 1] as Map<*, *>)
                                }
                                pipeline = pipeline!!.f(first, *rest)
                            }
                        }
                        "unnest" -> {
                            // The "expression" map is required; index_field is optional.
                            val selection = parser.parseSelectable(args!!["expression"] as Map<*, *>)
                            val indexField = args["index_field"] as String?
                            if (indexField != null) {
                                // The index field name is added as a string value to a copy of the
                                // empty options, sized for one more entry, because options are
                                // immutable maps.
                                val options = StageOptions.EMPTY
                                val builder = ProtoValue.newBuilder()
                                builder.d()
                                ProtoValue.setStringValue(builder.b, indexField)
                                val indexValue = builder.b()
                                val base = options.values
                                val mapBuilder = FrozenMap.newBuilder(base.entryCount + 1)
                                mapBuilder.putAll(base.entries)
                                mapBuilder.put("index_field", indexValue)
                                val withIndex = StageOptions(mapBuilder.build(false))
                                pipeline = pipeline!!.b(UnnestStage(selection, withIndex))
                            } else {
                                pipeline = pipeline!!.b(UnnestStage(selection, StageOptions.EMPTY))
                            }
                        }
                        "find_nearest" -> {
                            // The vector and the limit are optional at read time, but a missing
                            // vector_value fails at the !! below.
                            val vectorField = args!!["vector_field"] as String?
                            val vectorValue = args["vector_value"] as List<*>?
                            val measureName = args["distance_measure"] as String?
                            val limit = args["limit"] as Number?
                            if (measureName == null) {
                                throw IllegalArgumentException("'find_nearest' requires a 'distance_measure' argument")
                            }
                            // Measure names are case-sensitive; "Cosine", for example, is
                            // rejected.
                            val measure = when (measureName) {
                                "cosine" -> DistanceKind.COSINE
                                "dotProduct" -> DistanceKind.DOT_PRODUCT
                                "euclidean" -> DistanceKind.EUCLIDEAN
                                else -> throw IllegalArgumentException(
                                    "Unknown distance measure: " + measureName + ". Expected: cosine, euclidean, or dotProduct"
                                )
                            }
                            // Each element must be a Number and is widened to double; a list of
                            // [1, 2.5] gives [1.0, 2.5].
                            val vector = DoubleArray(vectorValue!!.size)
                            for (k in 0 until vectorValue.size) {
                                vector[k] = (vectorValue[k] as Number).toDouble()
                            }
                            val field = Expr.field(vectorField)
                            // A limit is stored in the options under "limit" as an integer value.
                            // Truncation runs first, so 7.9 becomes 7.
                            if (limit != null) {
                                val literal = VectorLiteral(ValueUtil.encodeVector(vector))
                                val options = StageOptions.EMPTY
                                val limitValue: Long = limit.toInt().toLong()
                                val builder = ProtoValue.newBuilder()
                                builder.setIntegerValue(limitValue)
                                val limitProto = builder.b()
                                val base = options.values
                                val mapBuilder = FrozenMap.newBuilder(base.entryCount + 1)
                                mapBuilder.putAll(base.entries)
                                mapBuilder.put("limit", limitProto)
                                val nearestOptions = NearestOptions(StageOptions(mapBuilder.build(false)))
                                pipeline = pipeline!!.b(NearestStage(field, literal, measure, nearestOptions))
                            } else {
                                val nearestOptions = NearestOptions(StageOptions.EMPTY)
                                val literal = VectorLiteral(ValueUtil.encodeVector(vector))
                                pipeline = pipeline!!.b(NearestStage(field, literal, measure, nearestOptions))
                            }
                        }
                        "sort" -> {
                            // At least one ordering is required; each one is a map holding
                            // "expression" and "order_direction".
                            val orderings = args!!["orderings"] as List<*>?
                            if (orderings == null || orderings.isEmpty()) {
                                throw IllegalArgumentException("'sort' requires at least one ordering")
                            }
                            val firstMap = orderings[0] as Map<*, *>
                            val firstExpression = parser.parseExpression(firstMap["expression"] as Map<*, *>)
                            // Only the exact string "asc" sorts ascending; "ASC", any other text
                            // or a missing direction all sort descending.
                            val ascending = "asc" == firstMap["order_direction"] as String?
                            val first = if (ascending) {
                                Ordering(firstExpression, SortDirection.ASCENDING)
                            } else {
                                Ordering(firstExpression, SortDirection.DESCENDING)
                            }
                            if (orderings.size == 1) {
                                pipeline = pipeline!!.g(first)
                            } else {
                                // Later orderings follow the same direction rule as the first and
                                // keep their list order.
                                val rest = Array(orderings.size - 1) { k ->
                                    val orderingMap = orderings[k + 1] as Map<*, *>
                                    val expression = parser.parseExpression(orderingMap["expression"] as Map<*, *>)
                                    val direction = orderingMap["order_direction"] as String?
                                    if ("asc" == direction) {
                                        Ordering(expression, SortDirection.ASCENDING)
                                    } else {
                                        Ordering(expression, SortDirection.DESCENDING)
                                    }
                                }
                                pipeline = pipeline!!.g(first, *rest)
                            }
                        }
                        "limit" -> {
                            // A missing or non-numeric limit throws; decimals are truncated.
                            val limit = (args!!["limit"] as Number).toInt()
                            pipeline = pipeline!!.b(LimitStage(limit, StageOptions.EMPTY))
                        }
                        "union" -> {
                            // The nested list must be a full stage list that starts with a source
                            // of its own.
                            val other = args!!["pipeline"] as List<*>?
                            if (other == null || other.isEmpty()) {
                                throw IllegalArgumentException("'union' requires a non-empty 'pipeline' argument")
                            }
                            // Recursion builds the nested pipeline on the same Firestore instance,
                            // so its source checks run against the same database id.
                            val otherPipeline = buildPipeline(firestore, other)
                            pipeline = pipeline!!.b(UnionStage(otherPipeline!!))
                        }
                        "where" -> {
                            // The expression is parsed as a condition, not a general expression.
                            val condition = parser.parseCondition(args!!["expression"] as Map<*, *>)
                            pipeline = pipeline!!.b(WhereStage(condition, StageOptions.EMPTY))
                        }
                        "aggregate" -> {
                            val functions = args!!["aggregate_functions"] as List<*>?
                            if (functions == null || functions.isEmpty()) {
                                throw IllegalArgumentException("'aggregate' requires at least one aggregate function")
                            }
                            // Every aggregate function goes through parseAggregate; the
                            // single-function case passes an empty rest array.
                            val first = parser.parseAggregate(functions[0] as Map<*, *>)
                            if (functions.size == 1) {
                                val rest = emptyArray<AggregateExpr>()
                                pipeline = pipeline!!.b(AggregateFactory.withAccumulators(first, *rest))
                            } else {
                                val rest = Array(functions.size - 1) { k ->
                                    parser.parseAggregate(functions[k + 1] as Map<*, *>)
                                }
                                pipeline = pipeline!!.b(AggregateFactory.withAccumulators(first, *rest))
                            }
                        }
                        "distinct" -> {
                            val expressions = args!!["expressions"] as List<*>?
                            if (expressions == null || expressions.isEmpty()) {
                                throw IllegalArgumentException("'distinct' requires at least one expression")
                            }
                            // Parsed like select: the first entry as a selectable and the rest as
                            // expressions.
                            val first = parser.parseSelectable(expressions[0] as Map<*, *>)
                            if (expressions.size == 1) {
                                pipeline = pipeline!!.c(first)
                            } else {
                                val rest = Array<Any>(expressions.size - 1) { k ->
                                    parser.parseExpression(expressions[k + 1] as Map<*, *>)
                                }
                                pipeline = pipeline!!.c(first, *rest)
                            }
                        }
                        "replace_with" -> {
                            // The replacement always uses ReplaceMode.DEFAULT; no mode is read
                            // from the arguments.
                            val mapExpression = parser.parseExpression(args!!["expression"] as Map<*, *>)
                            pipeline = pipeline!!.b(ReplaceStage(mapExpression, ReplaceMode.DEFAULT))
                        }
                        "remove_fields" -> {
                            val fieldPaths = args!!["field_paths"] as List<*>?
                            if (fieldPaths == null || fieldPaths.isEmpty()) {
                                throw IllegalArgumentException("'remove_fields' requires at least one field path")
                            }
                            // Each field path string becomes a field expression; a null string is
                            // passed through to Expr.field unchanged.
                            val first = Expr.field(fieldPaths[0] as String?)
                            if (fieldPaths.size == 1) {
                                pipeline = pipeline!!.e(first)
                            } else {
                                val rest = Array(fieldPaths.size - 1) { k ->
                                    Expr.field(fieldPaths[k + 1] as String?)
                                }
                                pipeline = pipeline!!.e(first, *rest)
                            }
                        }
                        "add_fields" -> {
                            val expressions = args!!["expressions"] as List<*>?
                            if (expressions == null || expressions.isEmpty()) {
                                throw IllegalArgumentException("'add_fields' requires at least one expression")
                            }
                            // Unlike select and distinct, every entry here, including the later
                            // ones, is parsed as a selectable.
                            val first = parser.parseSelectable(expressions[0] as Map<*, *>)
                            if (expressions.size == 1) {
                                pipeline = pipeline!!.a(first)
                            } else {
                                val rest = Array(expressions.size - 1) { k ->
                                    parser.parseSelectable(expressions[k + 1] as Map<*, *>)
                                }
                                pipeline = pipeline!!.a(first, *rest)
                            }
                        }
                        "aggregate_with_options" -> {
                            // The arguments nest their accumulators and groups inside an
                            // "aggregate_stage" map.
                            val aggregateStage = args!!["aggregate_stage"] as Map<*, *>
                            val accumulators = aggregateStage["accumulators"] as List<*>?
                            if (accumulators == null || accumulators.isEmpty()) {
                                throw IllegalArgumentException("AggregateStage must have at least one accumulator")
                            }
                            // For more than one accumulator, count is decremented to the number
                            // after the first. With 3 accumulators, count becomes 2 and entries 1
                            // and 2 are copied as the rest.
                            var count = accumulators.size
                            val functions = Array(count) { k ->
                                parser.parseAggregate(accumulators[k] as Map<*, *>)
                            }
                            var grouping = if (count == 1) {
                                AggregateFactory.withAccumulators(functions[0])
                            } else {
                                count--
                                val rest = arrayOfNulls<AggregateExpr>(count)
                                System.arraycopy(functions, 1, rest, 0, count)
                                AggregateFactory.withAccumulators(functions[0], *rest)
                            }
                            val groups = aggregateStage["groups"] as List<*>?
                            if (groups != null && !groups.isEmpty()) {
                                val firstGroup = parser.parseSelectable(groups[0] as Map<*, *>)
                                if (groups.size == 1) {
                                    grouping = grouping.withGroups(firstGroup)
                                } else {
                                    val rest = Array<Any>(groups.size - 1) { k ->
                                        parser.parseExpression(groups[k + 1] as Map<*, *>)
                                    }
                                    grouping = grouping.withGroups(firstGroup, *rest)
                                }
                            }
                            // Both maps are read from the built grouping and passed to
                            // GroupingStage with the accumulators first.
                            val groupMap = grouping.groups
                            val accumulatorMap = grouping.accumulators
                            val options = args["options"] as Map<*, *>?
                            if (options != null && !options.isEmpty()) {
                                pipeline = pipeline!!.b(GroupingStage(accumulatorMap, groupMap, StageOptions.EMPTY))
                            } else {
                                pipeline = pipeline!!.b(GroupingStage(accumulatorMap, groupMap, StageOptions.EMPTY))
                            }
                        }
                        else -> {
                            throw IllegalArgumentException("Unknown pipeline stage: " + name)
                        }
                    }
                }
            }
            // Non-null whenever no exception was thrown, since the first stage always assigns a
            // source.
            return pipeline
        }

        @JvmStatic
        fun runWithContinuation(block: (Any?) -> Any?, continuation: Continuation<Any?>) {
            // The continuation is intercepted first, then wrapped in GuardedResumable before the
            // block sees it; the block's return value is discarded.
            val intercepted = IndexEncoder.intercept(continuation)
            block.invoke(GuardedResumable(intercepted))
        }

        /** Looks up the system emoji font provider and builds a font-based emoji config for it. */
        @JvmStatic
        fun createEmojiConfig(context: Context): FontEmojiConfig? {
            // API 28 (P) and above use SignatureHelperV28; older versions use the base helper.
            val helper: SignatureHelper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) SignatureHelperV28(4) else SignatureHelper(4)
            val packageManager = context.packageManager
            androidx.core.util.Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            // Providers are found by content-provider intent query; an empty result leaves info
            // null.
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            val iterator = packageManager.queryIntentContentProviders(intent, 0).iterator()
            var info: ProviderInfo? = null
            while (iterator.hasNext()) {
                val candidate = iterator.next().providerInfo ?: continue
                val applicationInfo = candidate.applicationInfo
                // Only providers from system apps (FLAG_SYSTEM) are accepted.
                if (applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    info = candidate
                    break
                }
            }
            val request: FontQuery?
            if (info != null) {
                request = try {
                    val authority = info.authority
                    val packageName = info.packageName
                    // Each signature becomes one certificate byte array, and all of them form a
                    // single certificate set.
                    val signatures = helper.getSignatures(packageManager, packageName)
                    val certificates = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        certificates.add(signature.toByteArray())
                    }
                    val certificateSets = Collections.singletonList(certificates)
                    FontQuery(authority, packageName, "emojicompat-emoji-font", certificateSets, null, null)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                request = null
            }
            // Null when no system provider was found or its signatures could not be read.
            return if (request != null) FontEmojiConfig(FontMetadataLoader(context, request)) else null
        }

        @JvmStatic
        fun describeValue(value: Any, label: String): String {
            // For example, describeValue(5, "limit") returns "limit value: 5".
            return label + " value: " + value
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createParentDirs(file: File) {
            // canonicalFile resolves "." and ".." first and may itself throw IOException; a path
            // with no parent does nothing.
            val parentFile = file.canonicalFile.parentFile
            if (parentFile != null) {
                // The mkdirs result is ignored; the isDirectory check below covers both a
                // directory that already existed and one just created.
                parentFile.mkdirs()
                if (!parentFile.isDirectory) {
                    throw IOException("Unable to create parent directories of " + file)
                }
            }
        }

        @JvmStatic
        fun logDebug(tag: String, format: String, arg: Any?) {
            // The same prefixed tag is used both to check the level and to log.
            val fullTag = tagFor(tag)
            // Formatting runs only when debug logging is enabled for the tag.
            if (Log.isLoggable(fullTag, Log.DEBUG)) {
                Log.d(fullTag, String.format(format, arg))
            }
        }

        @JvmStatic
        fun logError(e: Exception, tag: String, message: String) {
            val fullTag = tagFor(tag)
            // Error logging is also gated per tag, so it can be turned off for the tag.
            if (Log.isLoggable(fullTag, Log.ERROR)) {
                Log.e(fullTag, message, e)
            }
        }

        /** Builds the pipeline, runs it and blocks until its result is available. */
        @JvmStatic
        fun executePipeline(
            firestore: FirebaseFirestore,
            stages: List<*>,
            options: Map<*, *>?
        ): com.google.firebase.firestore.d0_2 {
            val pipeline = buildPipeline(firestore, stages)
            val task: Task<*>
            // Options are built only for a non-empty map; otherwise null is passed to execution.
            if (options != null && !options.isEmpty()) {
                val base = StageOptions.EMPTY
                var executeOptions: ValueHolder = com.google.firebase.firestore.b0_2(base)
                val indexMode = options["indexMode"]
                // Only indexMode "recommended", in any letter case, adds "index_mode"; other keys
                // leave the options empty.
                if (indexMode is String && "recommended".equals(indexMode, ignoreCase = true)) {
                    val modeValue = ValueUtil.stringValue("recommended")
                    val values = base.values
                    val mapBuilder = FrozenMap.newBuilder(values.entryCount + 1)
                    mapBuilder.putAll(values.entries)
                    mapBuilder.put("index_mode", modeValue)
                    val withIndexMode = StageOptions(mapBuilder.build(false))
                    executeOptions = com.google.firebase.firestore.b0_2(withIndexMode)
                }
                // The holder's value is cast back to StageOptions before execution.
                task = pipeline!!.d(executeOptions.value as StageOptions)
            } else {
                task = pipeline!!.d(null)
            }
            // Tasks.await blocks the calling thread, throws IllegalStateException on the main
            // thread, and wraps a task failure in ExecutionException.
            return Tasks.await(task) as com.google.firebase.firestore.d0_2
        }

        /** Picks the font closest to the requested style (bit 1: bold, bit 2: italic). */
        @JvmStatic
        fun findBestFont(fonts: Array<FontInfo>, style: Int): FontInfo? {
            // Bit 1 picks weight 700 over 400, and bit 2 requests italic; style 3 means bold
            // italic.
            val targetWeight = if ((style and 1) == 0) 400 else 700
            val italic = (style and 2) != 0
            var best: FontInfo? = null
            var bestScore = Int.MAX_VALUE
            for (font in fonts) {
                // A weight gap costs twice per unit, and an italic mismatch costs 1, so weight
                // dominates. For style 3, a non-italic 700 scores 1 and an italic 600 scores 200.
                val score = Math.abs(font.weight - targetWeight) * 2 + (if (font.isItalic == italic) 0 else 1)
                // The strict comparison keeps the earlier font on ties; an empty array returns
                // null.
                if (best == null || bestScore > score) {
                    best = font
                    bestScore = score
                }
            }
            return best
        }

        /** Returns the boxed class for primitive types, else the class itself. */
        @JvmStatic
        fun javaObjectType(type: KClass<*>): Class<*> {
            // The cast requires a KClass backed by a Java class; for Int::class, jClass is the
            // primitive int, which maps to Integer.
            val jClass = (type as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                    else -> {
                    }
                }
            }
            // Non-primitive classes, and any primitive name not listed above, are returned
            // unchanged.
            return jClass
        }

        /** Prefixes the tag; before API 26 tags are limited to 23 characters. */
        @JvmStatic
        fun tagFor(tag: String): String {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val fullTag = "TRuntime." + tag
                // For example, "SchedulerServiceWorker" becomes "TRuntime.SchedulerServi", the
                // first 23 characters.
                return if (fullTag.length > 23) fullTag.substring(0, 23) else fullTag
            }
            // On API 26 and later the full tag is kept at any length.
            return "TRuntime." + tag
        }

        @JvmStatic
        fun newProviderBuilder(providerId: String, auth: FirebaseAuth): SignInProviderBuilder {
            // An empty id or a null auth fails before any provider-specific check.
            Preconditions.checkNotEmpty(providerId)
            Preconditions.checkNotNull(auth)
            // "facebook.com" is rejected unless the P_2.c check on auth.a passes; every other id
            // goes straight to the builder.
            if ("facebook.com" == providerId && !P_2.c(auth.a)) {
                throw IllegalArgumentException("Sign in with Facebook is not supported via this method; the Facebook TOS dictate that you must use the Facebook Android SDK for Facebook login.")
            }
            return SignInProviderBuilder(providerId, auth)
        }
    }
}
