/*
 * Robolectric tests, run against the application context, of app.util helpers that use Android,
 * Play services and ad APIs. They cover the advertising-id lookup through a bound service, music
 * volume scaling, forwarding an ad load failure, mapping a cast device, awaiting a Play services
 * Task, and the argument and ad-session checks. The advertising-id test changes state that
 * outlives it, the PrivacyDataInfo singleton and the shadow package manager, so it resets the
 * privacy setting in a finally block. Calls that block while a service binds run through
 * offMainThread.
 */
package app.util

import U0.AdSession
import U0.AdSessionConfiguration
import U0.Owner
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdBinder
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.tp.adx.open.AdError
import com.tp.adx.open.TPInnerAdListener
import com.tradplus.ads.base.util.PrivacyDataInfo
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** Runs the call on another thread while the main looper delivers what is posted to it. */
    private fun <T> offMainThread(call: () -> T): T {
        // FutureTask keeps the call's result or failure, and get returns the result or throws the
        // failure wrapped in an ExecutionException.
        val task = FutureTask(call)
        Thread(task).start()
        // Robolectric runs work posted to the main looper only when the looper is idled, so this
        // loop idles it every 5 ms until the worker ends; a worker that waits on a main-thread
        // callback would otherwise keep waiting.
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return task.get()
    }

    @Test
    fun advertisingIdIsReadFromTheBoundServiceOffTheMainThread() {
        // Robolectric runs the test on the main looper's thread, so a direct call here must be
        // refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { getAdvertisingIdInfo(context) }

        // With app_install_list set in the privacy map, the lookup must answer at once: limit
        // tracking false, an empty id, and no service connection left bound.
        PrivacyDataInfo.getInstance().privacyDeviceParam = hashMapOf("app_install_list" to true)
        try {
            val withheld = offMainThread { getAdvertisingIdInfo(context) }
            assertFalse(withheld.limitTracking)
            assertEquals("", withheld.id)
            assertTrue(shadowOf(context).boundServiceConnections.isEmpty())
        } finally {
            PrivacyDataInfo.getInstance().privacyDeviceParam = null
        }

        // Installing com.android.vending and mapping the advertising-id intent to an
        // AdvertisingIdBinder lets bindService connect; the binder answers with id ad-id-1 and a
        // limit-tracking flag of 1.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.google.android.gms", "AdvertisingIdService"), AdvertisingIdBinder("ad-id-1", true)
        )
        // Runs off the main thread because the connection callback arrives through the main
        // looper, which offMainThread keeps idling.
        val info = offMainThread { getAdvertisingIdInfo(context) }
        assertTrue(info.limitTracking)
        assertEquals("ad-id-1", info.id)
    }

    @Test
    fun normalizedVolumeIsMusicVolumeOverMaximumToFourDecimals() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the music stream to 7 without flags, so no UI or sound is triggered.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)

        // Pins the maximum so the worked value holds: 7 / 15 = 0.46666… rounds to 0.4667, and the
        // delta of 0.0 demands that exact double.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0.4667, getNormalizedVolume(audio), 0.0)
    }

    @Test
    fun adLoadFailureReachesTheListener() {
        // received is read straight after the call, so the listener must be called on this thread
        // before notifyAdLoadFailed returns.
        var received: AdError? = null
        notifyAdLoadFailed(3, "no fill", object : TPInnerAdListener {
            override fun onAdLoadFailed(error: AdError) {
                received = error
            }
        })
        assertEquals(3, received!!.code)
        assertEquals("no fill", received!!.message)
    }

    @Test
    fun castDeviceBecomesAMapOfItsFiveValues() {
        // Mockito stubs the five getters; any unstubbed getter would return null or false.
        val device = mock(CastDevice::class.java)
        `when`(device.deviceId).thenReturn("d-1")
        `when`(device.friendlyName).thenReturn("Living room")
        `when`(device.modelName).thenReturn("TV")
        `when`(device.deviceVersion).thenReturn("1.2")
        `when`(device.isOnLocalNetwork).thenReturn(true)

        // Map equality ignores entry order, so only the five keys and their values are fixed, with
        // is_on_local_network kept as a Boolean.
        assertEquals(
            mapOf("id" to "d-1", "name" to "Living room", "model_name" to "TV", "device_version" to "1.2", "is_on_local_network" to true),
            castDeviceToMap(device)
        )
    }

    @Test
    fun awaitTaskGivesResultOrThrows() = runBlocking {
        assertEquals("done", awaitTask(Tasks.forResult("done")))
        // The failure must be the task's own IOException, not a wrapper, since its message is read
        // through a cast.
        val failure = runCatching { awaitTask(Tasks.forException<String>(IOException("broken"))) }.exceptionOrNull()
        assertEquals("broken", (failure as IOException).message)
        // kotlinx's CancellationException is the java.util.concurrent one, so a cancelled task
        // must end in that type.
        assertTrue(runCatching { awaitTask(Tasks.forCanceled<String>()) }.exceptionOrNull() is CancellationException)

        // Completing the task 50 ms later from another thread checks that awaitTask suspends until
        // completion instead of reading a task that is still pending.
        val later = TaskCompletionSource<String>()
        Thread {
            Thread.sleep(50)
            later.setResult("later")
        }.start()
        assertEquals("later", awaitTask(later.task))
    }

    @Test
    fun argumentChecksRefuseNullEmptyAndZero() {
        // Each failure message is exactly the given argument name, with no other text.
        assertEquals("id", assertThrows(IllegalArgumentException::class.java) { requireNonNull(null, "id") }.message)
        assertEquals("name", assertThrows(IllegalArgumentException::class.java) { requireNotEmpty("", "name") }.message)
        assertEquals(
            "Expected positive parallelism level, but got 0",
            assertThrows(IllegalArgumentException::class.java) { checkParallelism(0) }.message
        )
        // Non-null, non-empty and positive values pass without throwing.
        requireNonNull(1, "id")
        requireNotEmpty("a", "name")
        checkParallelism(1)
    }

    @Test
    fun adSessionChecksRefuseUnstartedFinishedAndNonNativeSessions() {
        fun session(started: Boolean, finished: Boolean, owner: Owner) =
            AdSession(started, finished, AdSessionConfiguration(owner))

        // Returns the message of the IllegalStateException that the check must throw.
        fun failure(check: () -> Unit) = assertThrows(IllegalStateException::class.java, check).message

        assertEquals("AdSession is not started", failure { checkStarted(session(false, false, Owner.NATIVE)) })
        // A session that is started and finished still fails checkStarted, with the finished
        // message.
        assertEquals("AdSession is finished", failure { checkStarted(session(true, true, Owner.NATIVE)) })
        assertEquals("AdSession is finished", failure { checkNotFinished(session(true, true, Owner.NATIVE)) })
        // Only a NATIVE impression owner is accepted; JAVASCRIPT fails even on a started,
        // unfinished session.
        assertEquals(
            "Impression event is not expected from the Native AdSession",
            failure { checkNativeImpressionOwner(session(true, false, Owner.JAVASCRIPT)) }
        )
        // A started, unfinished NATIVE session passes all three checks.
        val good = session(true, false, Owner.NATIVE)
        checkStarted(good)
        checkNotFinished(good)
        checkNativeImpressionOwner(good)
    }
}
