package G5

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Job

object Dispatching {
    /**
     * Resumes the continuation with the value, or with the cancellation exception of its Job when
     * that Job is already cancelled, so that a cancelled coroutine never runs its body.
     */
    fun <T> resumeCancellableWith(continuation: Continuation<T>, value: T) {
        val job = continuation.context[Job]
        if (job != null && job.isCancelled) {
            continuation.resumeWith(Result.failure(job.getCancellationException()))
        } else {
            continuation.resume(value)
        }
    }
}
