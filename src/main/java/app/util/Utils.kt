/*
 * Collects unrelated top-level helpers: reading the advertising ID over a binder, pulling one
 * string field out of a protobuf byte array, rounding-aware integer math, stream copying, bridging
 * Tasks and coroutines, kotlinx.serialization polymorphism checks, and precondition checks for ad
 * sessions and arguments. Most helpers are independent and keep no state between calls. A few
 * build on each other: readAllBytes delegates to copyStream, suspendFor asks resolveDelay for a
 * scheduler, and checkStarted finishes by calling checkNotFinished. getAdvertisingIdInfo blocks on
 * a service connection, so callers must run it off the main thread.
 */
package app.util

import B5.Delays

import C0.Checks

import G5.Dispatching

import L5.DirectExecutor

import Q5.SerialNames

import S5.JsonEncodingException

import U0.AdSession
import U0.Owner

import V3.CodedReader

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.text.TextUtils

import androidx.media3.datasource.cache.SimpleCache

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.tasks.Task
import com.google.common.base.Strings
import com.google.common.base.VerifyException
import com.google.common.util.concurrent.y_2
import com.squareup.wire.WireEnum
import com.tp.adx.open.AdError
import com.tp.adx.open.TPInnerAdListener
import com.tradplus.ads.base.util.PrivacyDataInfo

import io.reactivex.Scheduler
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.util.ExceptionHelper

import j5.EnumEntriesList

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.util.AbstractList
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

import v2.CopyOnWriteList
import v2.ReadOnlyList

import z2.AdvertisingConnection
import z2.AdvertisingInfo

/**
 * Subclasses provide event dispatch and task submission; what the Int from submitTask means is
 * left to each subclass.
 */
abstract class Utils {
    abstract fun dispatchEvent(event: String)

    abstract fun submitTask(task: y_2): Int
}

/**
 * Volatile, so a write on one thread is seen by reads on other threads without locking.
 */
@Volatile
var cache: SimpleCache? = null

var uiModeService: UiModeManager? = null

var uiModeManager: UiModeManager? = null

var defaultLevel = 2

/**
 * Blocks on a service binding and two binder calls, so it rejects the main thread up front; every
 * successful path ends with the connection unbound.
 */
fun getAdvertisingIdInfo(context: Context): AdvertisingInfo {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        throw IllegalStateException("Cannot be called from the main thread")
    } else {
        val privacyDeviceParam: HashMap<String, Boolean>? =
            PrivacyDataInfo.getInstance().privacyDeviceParam
        // Only the key's presence matters, not its Boolean value; the result then has limit
        // tracking false and an empty id, and nothing is bound.
        if (privacyDeviceParam != null && privacyDeviceParam.containsKey("app_install_list")) {
            return AdvertisingInfo(false, "")
        } else {
            // Throws when the Play Store is not installed
            context.packageManager.getPackageInfo("com.android.vending", 0)
            val connection = AdvertisingConnection()
            val intent = Intent("com.google.android.gms.ads.identifier.service.START")
            intent.setPackage("com.google.android.gms")
            // A false return means nothing was bound, so there is nothing to unbind.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw IOException("Google Play connection failed")
            } else {
                val info: AdvertisingInfo
                try {
                    // The binder comes from the connection that bindService just attached; both
                    // transactions below run on it.
                    val binder: IBinder = connection.awaitBinder()
                    val id: String?
                    val idRequest = Parcel.obtain()
                    val idReply = Parcel.obtain()
                    try {
                        // The interface token must match the descriptor the remote service checks,
                        // otherwise the call is refused before any payload is read.
                        idRequest.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        binder.transact(1, idRequest, idReply, 0)
                        // readException rethrows any exception the remote side wrote into the
                        // reply, so the string is read only from a successful reply.
                        idReply.readException()
                        id = idReply.readString()
                    } finally {
                        // Recycling in finally returns both parcels to the pool even when transact
                        // or readException throws.
                        idReply.recycle()
                        idRequest.recycle()
                    }

                    val limitTracking: Boolean
                    val trackingRequest = Parcel.obtain()
                    val trackingReply = Parcel.obtain()
                    try {
                        trackingRequest.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        trackingRequest.writeInt(1)
                        binder.transact(2, trackingRequest, trackingReply, 0)
                        trackingReply.readException()
                        // Any nonzero int in the reply maps to true.
                        limitTracking = trackingReply.readInt() != 0
                    } finally {
                        trackingReply.recycle()
                        trackingRequest.recycle()
                    }

                    info = AdvertisingInfo(limitTracking, id)
                } finally {
                    // Runs only after bindService succeeded, and releases the connection even when
                    // a transaction throws.
                    context.unbindService(connection)
                }

                return info
            }
        }
    }
}

/**
 * The cast throws ClassCastException for a KClass that is not a ClassBasedDeclarationContainer;
 * primitive classes come back as they are.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaClass(): Class<T> =
    (this as ClassBasedDeclarationContainer).jClass as Class<T>

/**
 * Like toJavaClass, but primitive classes map to their boxed types: int becomes java.lang.Integer
 * and void becomes java.lang.Void; any non-primitive class is returned unchanged.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toWrapperClass(): Class<T> {
    val jClass = (this as ClassBasedDeclarationContainer).jClass as Class<T>
    if (jClass.isPrimitive) {
        return when (jClass.name) {
            "double" -> Double::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "void" -> Void::class.java
            "boolean" -> Boolean::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "short" -> Short::class.javaObjectType
            else -> jClass
        } as Class<T>
    }
    return jClass
}

/**
 * Wraps the shared empty list, so copyAsImmutable later unwraps it and returns that singleton as
 * it is.
 */
fun <T> emptyReadOnlyList(): CopyOnWriteList<T> = CopyOnWriteList(emptyList<T>())

/**
 * Unwraps a CopyOnWriteList to its source first; only a source that is neither the empty singleton
 * nor already a ReadOnlyList is wrapped and checked for nulls, e.g. name "tags" gives the message
 * "tags.contains(null)".
 */
@Suppress("UNCHECKED_CAST")
fun <T> copyAsImmutable(name: String, list: List<T>): List<T> {
    val source = if (list is CopyOnWriteList<*>) list.source as List<T> else list
    // Reference comparison against Kotlin's shared empty-list singleton; other empty lists still
    // take the wrapping path.
    if (source !== emptyList<T>() && source !is ReadOnlyList<*>) {
        val copy = ReadOnlyList(source)
        if ((copy as List<Any?>).contains(null)) {
            throw IllegalArgumentException("$name.contains(null)")
        }
        return copy
    }
    return source
}

/**
 * Gives the last value a progression from start toward end actually reaches. Example: start 0, end
 * 10, step 3 gives 10 - 1 = 9 (0, 3, 6, 9); start 10, end 0, step -3 gives 0 + 1 = 1 (10, 7, 4,
 * 1).
 */
fun progressionLastElement(start: Int, end: Int, step: Int): Int =
    when {
        // When start is already at or past end, end itself is returned.
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }

// Modulo that is never negative for a positive divisor
private fun mod(a: Int, b: Int): Int {
    // Example: -7 % 3 is -1, so the result becomes -1 + 3 = 2.
    val mod = a % b
    return if (mod >= 0) mod else mod + b
}

/**
 * Computes (a - b) mod c from operands already reduced below c, so the subtraction stays in (-c,
 * c) and cannot overflow; e.g. a 10, b 1, c 3 gives mod(1 - 1, 3) = 0.
 */
private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

/**
 * Returns the string of field 2 of the protobuf message in this array, or an empty string.
 */
fun ByteArray.readProtoString(): String {
    // Scans tags from the start of the array and returns at the first field 2; every other field
    // is skipped according to its wire type.
    val reader = CodedReader(this)

    var done = false
    loop@ while (!done) {
        val limit = reader.limit
        val tag: Int
        // Reaching the limit is reported as tag 0, which ends the loop and returns an empty
        // string.
        if (reader.position == limit) {
            reader.lastTag = 0
            tag = 0
        } else {
            tag = reader.readRawVarint32()
            reader.lastTag = tag
            // The field number sits above the three wire-type bits, and field number 0 is invalid
            // in protobuf.
            if (tag ushr 3 == 0) {
                throw IOException("Invalid tag: " + reader.lastTag)
            }
        }
        if (tag == 0) {
            done = true
            continue
        }
        // 18 is field 2 with the length-delimited wire type
        if (tag != 18) {
            // The low three bits hold the wire type; 3 and 4 reach the else branch and throw.
            when (tag and 7) {
                0 -> {
                    // Fast path: with ten or more bytes left no bounds check is needed; a byte
                    // that is non-negative as a signed byte has its top bit clear and ends the
                    // varint, and a varint longer than ten bytes is rejected.
                    if (limit - reader.position >= 10) {
                        for (attempt in 0 until 10) {
                            if (this[reader.position++] >= 0) {
                                continue@loop
                            }
                        }
                        throw IOException("CodedInputStream encountered a malformed varint.")
                    }
                    // Slow path near the end of the buffer: each byte is checked against the limit
                    // before it is read.
                    for (attempt in 0 until 10) {
                        val pos = reader.position
                        if (pos == limit) {
                            throw IOException(
                                    "While parsing a protocol message, the input ended unexpectedly" +
                                            " in the middle of a field.  This could mean either that the" +
                                            " input has been truncated or that an embedded message" +
                                            " misreported its own length."
                            )
                        }
                        reader.position = pos + 1
                        if (reader.buffer[pos] >= 0) {
                            continue@loop
                        }
                    }
                    throw IOException("CodedInputStream encountered a malformed varint.")
                }
                // Fixed-width fields are skipped by size: 8 bytes for wire type 1, 4 bytes for
                // wire type 5; wire type 2 skips its own length prefix.
                1 -> reader.skipRawBytes(8)
                2 -> reader.skipRawBytes(reader.readRawVarint32())
                5 -> reader.skipRawBytes(4)
                else -> throw IOException("Invalid wire type: $tag")
            }
            continue
        }
        // Field 2 is length-delimited, so a varint byte count comes next.
        val length = reader.readRawVarint32()
        if (length > 0) {
            val pos = reader.position
            // A positive length that fits before the limit is decoded as UTF-8 and returned at
            // once.
            if (length <= limit - pos) {
                val str = String(this, pos, length, StandardCharsets.UTF_8)
                reader.position += length
                return str
            }
        }
        // A zero length falls through to the break, so an empty field 2 ends the scan with "" even
        // if another field 2 follows.
        if (length != 0) {
            if (length <= 0) {
                throw IOException(
                        "CodedInputStream encountered an embedded string or message which" +
                                " claimed to have negative size."
                )
            }
            // A positive length that runs past the limit means truncated input.
            throw IOException(
                    "While parsing a protocol message, the input ended unexpectedly" +
                            " in the middle of a field.  This could mean either that the" +
                            " input has been truncated or that an embedded message" +
                            " misreported its own length."
            )
        }
        break
    }

    return ""
}

/**
 * Divides the music stream volume by its maximum and rounds to four decimals, e.g. 7 of 15 gives
 * rint(4666.67) / 10000 = 0.4667; a maximum of 0 makes the result NaN.
 */
fun getNormalizedVolume(audio: AudioManager): Double {
    val streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
    val streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
    return Math.rint(streamVolume / streamMaxVolume * 10000.0) / 10000.0
}

/**
 * Puts a backslash before each comma, bracket, brace and backslash, e.g. a,b becomes a\,b and a\b
 * becomes a\\b; other chars are copied unchanged.
 */
fun String.escapeSpecialChars(): String {
    val builder = StringBuilder(this.length)
    this.forEach { char ->
        if (specialChars.contains(char)) {
            builder.append('\\')
        }
        builder.append(char)
    }
    return builder.toString()
}

/**
 * The set of chars escapeSpecialChars prefixes; their order does not matter.
 */
private val specialChars = arrayOf(',', '[', ']', '{', '}', '\\').toCharArray()

fun JsonObjectBuilder.putBoolean(key: String, value: Boolean?) {
    // A null value is written as an explicit JSON null, not left out.
    put(key, if (value == null) JsonNull else JsonPrimitive(value))
}

/**
 * Prints the error and hands it to the current thread's uncaught exception handler.
 * Errors that are not known bug types are wrapped first.
 */
fun printAndRethrowUncaught(e: Throwable?) {
    // A null error becomes an NPE with an explanatory message, the listed exception types pass
    // through as they are, and anything else is wrapped in UndeliverableException before it is
    // printed and handed to the handler.
    val ex = if (e == null) {
        NullPointerException(
                "onError called with null. Null values are generally not allowed in 2.x " +
                        "operators and sources."
        )
    } else if (e is OnErrorNotImplementedException || e is MissingBackpressureException || e is IllegalStateException
            || e is NullPointerException || e is IllegalArgumentException || e is CompositeException) {
        e
    } else {
        UndeliverableException(e)
    }

    ex.printStackTrace()
    val thread = Thread.currentThread()
    val handler = thread.uncaughtExceptionHandler
    handler.uncaughtException(thread, ex)
}

fun JsonObjectBuilder.putString(key: String, value: String?) {
    // The String? overload of JsonPrimitive yields JsonNull for null, so a null value is also
    // written as an explicit JSON null.
    put(key, JsonPrimitive(value))
}

fun isNullOrEmpty(string: String?): Boolean = string == null || string.isEmpty()

/**
 * Combines the char at [pos], shifted left by 7 bits, with the char after it.
 */
fun readTwoCharsAsInt(pos: Int, string: String): Int =
    (string[pos].code shl 7) + string[pos + 1].code


/**
 * Reads all bytes from an input stream, blocking until it is closed.
 *
 * @return the bytes read
 */
fun InputStream.readAllBytes(): ByteArray {
    // 8K is enough if the stream doesn't report an estimate for its length
    val initCapacity = available().coerceAtLeast(DEFAULT_BUFFER_SIZE)
    // Grows past its initial capacity as needed, so an estimate from available() that is too low
    // only costs resizing.
    val out = ByteArrayOutputStream(initCapacity)
    copyStream(out)
    return out.toByteArray()
}


/**
 * Copies all bytes from this input stream to the given output stream.
 *
 * @param out The output stream to write to.
 * @return the number of bytes copied
 */
fun InputStream.copyStream(out: OutputStream): Long {
    // Reads until read returns -1; a read of 0 bytes just loops again, and neither stream is
    // closed or flushed here.
    var transferred: Long = 0
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var read: Int
    while (read(buffer).also { read = it } >= 0) {
        out.write(buffer, 0, read)
        transferred += read.toLong()
    }
    return transferred
}

/**
 * The message is formatted only on failure; lenientFormat puts value in place of the first %s,
 * e.g. "bad %s" with 5 gives "bad 5".
 */
fun checkRequirement(value: Any?, message: String, condition: Boolean) {
    if (!condition) {
        throw VerifyException(Strings.lenientFormat(message, value))
    }
}

/**
 * Creates a [Job] without a parent.
 */
fun newNullHolder() = Job(null)

/**
 * Creates a [SupervisorJob] without a parent.
 */
fun newNullHolderE() = SupervisorJob(null)

fun notifyAdLoadFailed(
    errorCode: Int,
    message: String,
    tpInnerAdListener: TPInnerAdListener
) {
    // The error code and message go unchanged into one AdError for the listener.
    tpInnerAdListener.onAdLoadFailed(AdError(errorCode, message))
}

/**
 * Rounds a positive duration up to whole milliseconds; other durations give 0.
 */
fun Duration.toPositiveDuration(): Long {
    return when (isPositive()) {
        // Adding 999999 ns before truncating rounds up: 1 ns gives 1 ms, 1.5 ms gives 2 ms, and
        // exactly 2 ms stays 2 ms; zero and negative durations give 0.
        true -> plus(999999L.toDuration(DurationUnit.NANOSECONDS)).inWholeMilliseconds
        false -> 0L
    }
}

/**
 * Keys are fixed snake_case strings; each value is whatever the CastDevice getter returns, null
 * included.
 */
fun castDeviceToMap(device: CastDevice): Map<String, Any?> =
    mapOf(
        "id" to device.deviceId,
        "name" to device.friendlyName,
        "model_name" to device.modelName,
        "device_version" to device.deviceVersion,
        "is_on_local_network" to device.isOnLocalNetwork
    )

suspend fun <T> awaitTask(task: Task<T>): T {
    // A task that is already complete is resolved without suspending; its exception is checked
    // before its cancelled state, so a failure wins.
    if (task.isComplete) {
        val e = task.exception
        if (e != null) {
            throw e
        } else if (task.isCanceled) {
            // In Kotlin this is the same CancellationException type coroutines use, so the caller
            // sees a normal cancellation.
            throw CancellationException("Task $task was cancelled normally.")
        } else {
            return task.result
        }
    }
    // The listener runs on DirectExecutor, so the continuation is resumed on whichever thread
    // completes the task; cancelling the coroutine does not cancel the task.
    return suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener(DirectExecutor) { completed ->
            val e = completed.exception
            if (e == null) {
                if (completed.isCanceled) {
                    // Cancelling the continuation makes the suspended caller throw
                    // CancellationException.
                    cont.cancel()
                } else {
                    cont.resume(completed.result)
                }
            } else {
                cont.resumeWithException(e)
            }
        }
    }
}

/**
 * With the mode fixed to UNNECESSARY, x must be a power of two, and the answer comes from the
 * final return, e.g. 8 gives 31 - 28 = 3; for 12 the check receives false.
 */
fun log2Exact(x: Int): Int {
    val mode = RoundingMode.UNNECESSARY
    if (x <= 0) {
        throw IllegalArgumentException("x ($x) must be > 0")
    }
    when (mode) {
        RoundingMode.UNNECESSARY -> Checks.checkRoundingUnnecessary(x > 0 && ((x and (x - 1)) == 0))
        RoundingMode.DOWN, RoundingMode.FLOOR -> {
        }
        RoundingMode.UP, RoundingMode.CEILING -> return 32 - Integer.numberOfLeadingZeros(x - 1)
        RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
            val leadingZeros = Integer.numberOfLeadingZeros(x)
            // -1257966797 is 0xB504F333, sqrt(2) scaled by 2^31
            return 31 - leadingZeros + (((-1257966797 ushr leadingZeros) - x) ushr 31)
        }
        else -> throw AssertionError()
    }
    return 31 - Integer.numberOfLeadingZeros(x)
}

/**
 * Wraps any int into 0..65535, e.g. -1 gives -1 + 65536 = 65535 and 70000 gives 4464.
 */
fun toUInt16(value: Int): Int {
    val remainder = value % 65536
    if (remainder >= 0) {
        return remainder
    }
    return remainder + 65536
}

fun <T> (suspend AbstractCoroutine<T>.() -> T).startCancellable(
    receiver: AbstractCoroutine<T>,
    completion: AbstractCoroutine<T>
) {
    try {
        // Creates the coroutine without an interceptor, then wraps it in the context's interceptor
        // so the first resume goes through the dispatcher.
        val continuation = createCoroutineUnintercepted(receiver, completion).intercepted()
        Dispatching.resumeCancellableWith(continuation, Unit)
    } catch (e: Throwable) {
        // When creation or dispatch throws, completion is failed first so it does not stay
        // unfinished, and the exception is then rethrown to the caller.
        completion.resumeWith(Result.failure(e))
        throw e
    }
}

/**
 * Always throws; the message names the element's class, e.g. JsonArray, to show it cannot take a
 * class discriminator.
 */
fun throwNotPolymorphicSerializable(element: JsonElement, serialName: String) {
    throw JsonEncodingException(
        "Class with serial name $serialName cannot be serialized polymorphically because it is represented as " +
                "${element::class.simpleName}. Make sure that its JsonTransformingSerializer returns JsonObject, " +
                "so class discriminator can be added to it."
    )
}

fun requireNonNull(value: Any?, message: String) {
    if (value == null) {
        throw IllegalArgumentException(message)
    }
}

fun requireNotEmpty(value: String?, message: String) {
    // TextUtils.isEmpty is true for both null and "", so either one throws.
    if (TextUtils.isEmpty(value)) {
        throw IllegalArgumentException(message)
    }
}

fun checkStarted(session: AdSession) {
    // A session that was never started fails here before the finished state is looked at.
    if (!session.started) {
        throw IllegalStateException("AdSession is not started")
    }
    checkNotFinished(session)
}

fun checkNotFinished(session: AdSession) {
    if (session.finished) {
        throw IllegalStateException("AdSession is finished")
    }
}

fun checkNativeImpressionOwner(session: AdSession) {
    val owner = session.configuration.impressionOwner
    // The constant is on the left of the comparison, so a null impression owner also throws
    // instead of causing an NPE.
    if (Owner.NATIVE != owner) {
        throw IllegalStateException("Impression event is not expected from the Native AdSession")
    }
}

fun validateIfSealed(
    serializer: SerializationStrategy<*>,
    actualSerializer: SerializationStrategy<*>,
    classDiscriminator: String
) {
    // Only sealed base serializers are checked; if the actual subclass's names from
    // SerialNames.cachedSerialNames include the discriminator, e.g. a property "type" with
    // discriminator "type", it throws.
    if (serializer is SealedClassSerializer<*>) {
        val descriptor = actualSerializer.descriptor
        if (SerialNames.cachedSerialNames(descriptor).contains(classDiscriminator)) {
            val baseName = serializer.descriptor.serialName
            val actualName = actualSerializer.descriptor.serialName
            throw IllegalStateException(
                "Sealed class '$actualName' cannot be serialized as base class '$baseName'" +
                        " because it has property name that conflicts with JSON class discriminator '$classDiscriminator'." +
                        " You can either change class discriminator in JsonConfiguration, rename property with" +
                        " @SerialName annotation or fall back to array polymorphism"
            )
        }
    }
}

/**
 * The block registers nothing, so the coroutine resumes only through cancellation, which throws
 * CancellationException.
 */
suspend fun suspendUntilCancelled(): Nothing = suspendCancellableCoroutine<Nothing> {}

fun callRequireNonNull(callable: Callable<*>): Scheduler {
    try {
        // A throw from call, a null result, or a result that is not a Scheduler all go to
        // ExceptionHelper.wrapOrThrow.
        val result = callable.call()
        ObjectHelper.requireNonNull(result, "Scheduler Callable result can't be null")
        return result as Scheduler
    } catch (e: Throwable) {
        throw ExceptionHelper.wrapOrThrow(e)
    }
}

fun checkKind(kind: SerialKind) {
    // Enum, primitive and polymorphic kinds are rejected in that order; every other kind passes.
    if (kind is SerialKind.ENUM) {
        throw IllegalStateException("Enums cannot be serialized polymorphically with 'type' parameter. You can use 'JsonBuilder.useArrayPolymorphism' instead")
    }
    if (kind is PrimitiveKind) {
        throw IllegalStateException("Primitives cannot be serialized polymorphically with 'type' parameter. You can use 'JsonBuilder.useArrayPolymorphism' instead")
    }
    if (kind is PolymorphicKind) {
        throw IllegalStateException("Actual serializer for polymorphic cannot be polymorphic itself")
    }
}

fun checkParallelism(parallelism: Int) {
    if (parallelism < 1) {
        throw IllegalArgumentException("Expected positive parallelism level, but got $parallelism")
    }
}

fun checkedAdd(a: Int, b: Int): Int {
    // Adds in Long, so the exact sum is kept; e.g. Int.MAX_VALUE + 1 gives 2147483648, which
    // narrows to -2147483648, differs, and throws.
    val result = a.toLong() + b
    val narrowed = result.toInt()
    if (result != narrowed.toLong()) {
        throw ArithmeticException("overflow: checkedAdd($a, $b)")
    }
    return narrowed
}

fun SerialDescriptor.classDiscriminator(json: Json): String {
    // The first JsonClassDiscriminator annotation on the descriptor wins over the Json
    // configuration default.
    for (annotation in annotations) {
        if (annotation is JsonClassDiscriminator) {
            return annotation.discriminator
        }
    }
    return json.configuration.classDiscriminator
}

fun <T> copyForWriting(list: List<T>): AbstractList<T> {
    // Ordinary lists get a fresh ArrayList; the empty singleton or a ReadOnlyList is wrapped in
    // CopyOnWriteList instead.
    if (list !== emptyList<T>() && list !is ReadOnlyList<*>) {
        return ArrayList(list)
    }
    return CopyOnWriteList(list)
}

suspend fun suspendFor(timeMillis: Long) {
    // Zero or negative times return at once, without suspending and so without any cancellation
    // check.
    if (timeMillis <= 0L) {
        return
    }
    return suspendCancellableCoroutine { cont ->
        // Long.MAX_VALUE means waiting forever, so nothing is scheduled
        if (timeMillis < Long.MAX_VALUE) {
            // If the dispatcher implements Delay it schedules the resume, otherwise the default
            // delay does.
            resolveDelay(cont.context).scheduleResumeAfterDelay(timeMillis, cont)
        }
    }
}

/**
 * Mode is fixed to CEILING, so the quotient rounds toward positive infinity: 7 / 2 gives 3, rem 1,
 * signum 1, so 4; -7 / 2 gives -3, rem -1, signum -1, so it stays -3.
 */
fun ceilDiv(p: Int, q: Int): Int {
    val mode = RoundingMode.CEILING
    if (q == 0) {
        throw ArithmeticException("/ by zero")
    }
    var div = p / q
    // The remainder has the sign of p because integer division truncates toward zero.
    val rem = p - q * div
    if (rem != 0) {
        // -1 when p and q have opposite signs, else 1
        val signum = (p xor q) shr 31 or 1
        val increment = when (mode) {
            RoundingMode.UNNECESSARY -> {
                Checks.checkRoundingUnnecessary(rem == 0)
                false
            }
            RoundingMode.DOWN -> false
            RoundingMode.FLOOR -> signum < 0
            RoundingMode.UP -> true
            RoundingMode.CEILING -> signum > 0
            RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                val absRem = Math.abs(rem)
                val cmpRemToHalf = absRem - (Math.abs(q) - absRem)
                cmpRemToHalf > 0
            }
            else -> throw AssertionError()
        }
        if (increment) {
            // Stepping by signum moves one unit away from zero in the sign of the true quotient.
            div += signum
        }
    }
    return div
}

fun <E : Enum<E>> entriesOf(entries: Array<E>): EnumEntriesList<E> = EnumEntriesList(entries)

/**
 * Identity is checked first, so two nulls are equal; otherwise a non-null first value decides
 * through equals.
 */
fun areEqual(first: Any?, second: Any?): Boolean =
    first === second || first != null && first.equals(second)

fun resolveDelay(context: CoroutineContext): Delay {
    val element = context[ContinuationInterceptor]
    // Falls back to Delays.defaultDelay when there is no interceptor or it does not implement
    // Delay.
    return element as? Delay ?: Delays.defaultDelay
}

/**
 * Returns the first constant whose WireEnum value is 0, or null if there is none; every constant
 * must implement WireEnum, and a non-enum class has null enumConstants, which makes the loop throw
 * NullPointerException.
 */
fun findZeroValueConstant(enumClass: Class<*>): WireEnum? {
    val enumConstants = enumClass.enumConstants
    for (constant in enumConstants) {
        if ((constant as WireEnum).value == 0) {
            return constant
        }
    }
    return null
}
