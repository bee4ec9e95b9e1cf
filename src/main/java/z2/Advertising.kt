package z2

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.LinkedBlockingQueue

/** The advertising-id service's answer. */
class AdvertisingInfo(val limitTracking: Boolean, val id: String?)

/** A connection to the advertising-id service whose binder a caller off the main thread awaits. */
class AdvertisingConnection : ServiceConnection {
    private val binders = LinkedBlockingQueue<IBinder>()

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        binders.offer(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }

    /** Waits for the binder that onServiceConnected receives. */
    fun awaitBinder(): IBinder = binders.take()
}
