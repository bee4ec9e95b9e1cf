/*
 * JUnit tests of app.util helpers built on kotlinx.coroutines, kotlinx.serialization and RxJava.
 * They cover JSON builder shortcuts, the routing of uncaught errors, job and supervisor factories,
 * starting a coroutine body only when it is not cancelled, polymorphic serialization checks, timed
 * and endless suspension, and the scheduler Callable check. ignoreFailures keeps the failures of
 * launched children away from the default handler, and Caller records the value its coroutine
 * completes with. The test that swaps the thread's uncaught handler puts it back in a finally
 * block.
 */
package app.util

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.Callable
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KotlinxAndRxJobsTest {
    /**
     * Discards every exception, so a child that throws IOException only cancels its parent job.
     */
    private val ignoreFailures = CoroutineExceptionHandler { _, _ -> }

    /** The caller's own coroutine, which keeps the value that it completes with. */
    private class Caller(context: CoroutineContext) : AbstractCoroutine<String>(context, true, true) {
        /**
         * Stays null unless the coroutine completes normally.
         */
        var result: String? = null

        /**
         * Called only on normal completion, so a cancelled Caller keeps a null result.
         */
        override fun onCompleted(value: String) {
            result = value
        }
    }

    @Test
    fun jsonHelpersPutBooleansStringsAndNulls() {
        // A null passed to putBoolean or putString writes a JSON null instead of leaving the key
        // out, and keys keep their insertion order.
        val json = buildJsonObject {
            putBoolean("yes", true)
            putBoolean("no", false)
            putBoolean("unset", null)
            putString("text", "x")
            putString("none", null)
        }
        assertEquals("""{"yes":true,"no":false,"unset":null,"text":"x","none":null}""", json.toString())
    }

    @Test
    fun uncaughtHandlerGetsKnownBugsAsTheyAreAndOthersWrapped() {
        val thread = Thread.currentThread()
        val saved = thread.uncaughtExceptionHandler
        val received = mutableListOf<Throwable>()
        // Swaps in a handler that collects what printAndRethrowUncaught hands to the current
        // thread, in call order.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> received += e }
        val bug = IllegalStateException("bug")
        val other = IOException("io")
        try {
            printAndRethrowUncaught(bug)
            printAndRethrowUncaught(other)
            printAndRethrowUncaught(null)
        } finally {
            // Restores the saved handler even when a call throws, since the thread is shared with
            // later tests.
            thread.uncaughtExceptionHandler = saved
        }
        // An IllegalStateException arrives as the same instance, an IOException arrives wrapped in
        // UndeliverableException as its cause, and null arrives as a NullPointerException.
        assertSame(bug, received[0])
        assertTrue(received[1] is UndeliverableException)
        assertSame(other, received[1].cause)
        assertTrue(received[2] is NullPointerException)
    }

    @Test
    fun failingChildCancelsJobButNotSupervisor() = runBlocking {
        // The Job from newNullHolder is cancelled by a failing child, while the one from
        // newNullHolderE stays active, as a supervisor does.
        val job = newNullHolder()
        // join waits until the child has failed, so isCancelled is read after the failure has
        // reached the job.
        launch(job + ignoreFailures) { throw IOException() }.join()
        assertTrue(job.isCancelled)

        val supervisor = newNullHolderE()
        launch(supervisor + ignoreFailures) { throw IOException() }.join()
        assertTrue(supervisor.isActive)
    }

    @Test
    fun startCancellableRunsBlockUnlessCancelledBefore() = runBlocking {
        // The block checks its receiver, so startCancellable must run it with the Caller as
        // receiver and complete the Caller with its result.
        val coroutine = Caller(coroutineContext)
        val block: suspend AbstractCoroutine<String>.() -> String = { if (this === coroutine) "result" else "wrong receiver" }
        block.startCancellable(coroutine, coroutine)
        coroutine.join()
        assertEquals("result", coroutine.result)

        val cancelled = Caller(coroutineContext)
        // Cancelled before start, so the block must never run and the Caller ends up cancelled,
        // not completed.
        cancelled.cancel()
        var ran = false
        val never: suspend AbstractCoroutine<String>.() -> String = { ran = true; "ran" }
        never.startCancellable(cancelled, cancelled)
        cancelled.join()
        assertFalse(ran)
        assertTrue(cancelled.isCancelled)
    }

    @Test
    fun polymorphicSerializationChecks() {
        fun failure(check: () -> Unit) = assertThrows(IllegalStateException::class.java, check).message!!

        // Enum, primitive and polymorphic kinds are each refused with their own message; a class
        // kind passes.
        assertTrue(failure { checkKind(SerialKind.ENUM) }.startsWith("Enums cannot be serialized polymorphically"))
        assertTrue(failure { checkKind(PrimitiveKind.INT) }.startsWith("Primitives cannot be serialized polymorphically"))
        assertEquals("Actual serializer for polymorphic cannot be polymorphic itself", failure { checkKind(PolymorphicKind.SEALED) })
        checkKind(StructureKind.CLASS)

        // A Pair has the properties "first" and "second".
        val pair = PairSerializer(String.serializer(), String.serializer())
        // A sealed serializer whose only subclass is Pair, whose properties are first and second.
        val sealed = SealedClassSerializer("Base", Any::class, arrayOf(Pair::class), arrayOf(pair))
        // A discriminator named first clashes with a Pair property and is refused; type does not
        // clash and passes.
        assertTrue(failure { validateIfSealed(sealed, pair, "first") }.startsWith("Sealed class 'kotlin.Pair' cannot be serialized as base class 'Base'"))
        validateIfSealed(sealed, pair, "type")

        val configured = Json { classDiscriminator = "kind" }
        // Without an annotation the name comes from the Json configuration; a
        // JsonClassDiscriminator annotation overrides it.
        assertEquals("kind", buildClassSerialDescriptor("Plain").classDiscriminator(configured))
        val annotated = buildClassSerialDescriptor("Annotated") { annotations = listOf(JsonClassDiscriminator("tag")) }
        assertEquals("tag", annotated.classDiscriminator(configured))

        // The message starts with the serial name given as the second argument.
        val e = assertThrows(SerializationException::class.java) { throwNotPolymorphicSerializable(JsonPrimitive(1), "Money") }
        assertTrue(e.message!!.startsWith("Class with serial name Money cannot be serialized polymorphically"))
    }

    @Test
    fun suspendForWaitsOnOwnAndDefaultDelay() {
        // Each context runs the wait through a different dispatcher, and each run must last 50 ms
        // or more.
        for (context in listOf(EmptyCoroutineContext, Dispatchers.Default)) {
            val start = System.nanoTime()
            runBlocking(context) { suspendFor(50) }
            // Integer division truncates to whole milliseconds, so the check needs 50 full
            // milliseconds.
            assertTrue((System.nanoTime() - start) / 1_000_000 >= 50)
        }

        var done = false
        // With no dispatcher in the context, done is true right after start only if neither 0 nor
        // -1 leaves the coroutine waiting.
        suspend {
            suspendFor(0)
            suspendFor(-1)
        }.startCoroutine(Continuation(EmptyCoroutineContext) { done = true })
        assertTrue(done)

        runBlocking {
            val waiter = launch { suspendUntilCancelled() }
            // yield lets the waiter start and suspend, so it is still active when cancelAndJoin
            // ends it.
            yield()
            assertTrue(waiter.isActive)
            waiter.cancelAndJoin()
            assertTrue(waiter.isCancelled)
        }
    }

    @Test
    fun schedulerCallableResultIsCheckedAndItsErrorsWrapped() {
        val scheduler = Schedulers.trampoline()
        // A non-null result is returned as the same instance.
        assertSame(scheduler, callRequireNonNull(Callable { scheduler }))
        assertEquals(
            "Scheduler Callable result can't be null",
            assertThrows(NullPointerException::class.java) { callRequireNonNull(Callable { null }) }.message
        )
        val checked = IOException("checked")
        // A checked exception from the Callable comes back as the cause of a RuntimeException.
        assertSame(checked, assertThrows(RuntimeException::class.java) { callRequireNonNull(Callable { throw checked }) }.cause)
    }
}
