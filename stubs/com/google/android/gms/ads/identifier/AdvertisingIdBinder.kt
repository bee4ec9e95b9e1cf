// Stand-in for Google Play services' advertising-id service, which runs only on a device: a binder
// that answers transaction 1 with the id and 2 with the limit-tracking flag.
package com.google.android.gms.ads.identifier

import android.os.Binder
import android.os.Parcel

class AdvertisingIdBinder(private val id: String, private val limitTracking: Boolean) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
        when (code) {
            1 -> {
                reply!!.writeNoException()
                reply.writeString(id)
            }
            2 -> {
                reply!!.writeNoException()
                reply.writeInt(if (limitTracking) 1 else 0)
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }
}
