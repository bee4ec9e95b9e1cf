// Stand-in for the ad SDK's error value and its listener, which no registry serves.
package com.tp.adx.open

class AdError(val code: Int, val message: String)

interface TPInnerAdListener {
    fun onAdLoadFailed(error: AdError)
}
