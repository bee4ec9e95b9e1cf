package B5

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay

object Delays {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "default-delay").apply { isDaemon = true }
    }

    /**
     * Resumes the continuation after the time on one shared daemon thread, for dispatchers that
     * have no Delay of their own. A cancelled continuation drops its scheduled resume.
     */
    val defaultDelay: Delay = object : Delay {
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            val resume = scheduler.schedule({ continuation.resume(Unit) }, timeMillis, TimeUnit.MILLISECONDS)
            continuation.invokeOnCancellation { resume.cancel(false) }
        }
    }
}
