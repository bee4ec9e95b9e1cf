// Stand-in for the ad SDK's privacy settings, which no registry serves.
package com.tradplus.ads.base.util

class PrivacyDataInfo {
    var privacyDeviceParam: HashMap<String, Boolean>? = null

    companion object {
        private val instance = PrivacyDataInfo()

        @JvmStatic
        fun getInstance(): PrivacyDataInfo = instance
    }
}
