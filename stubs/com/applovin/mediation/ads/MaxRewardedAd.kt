// Stand-in for AppLovin MAX's rewarded ad, which can't be had here: only the members thongbaoFragment
// calls. A plain stand-in: an ad loads (reported later on the main thread) and is never shown.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(private val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        val target = listener ?: return
        Handler(Looper.getMainLooper()).post { target.onAdLoaded(MaxAd(adUnitId)) }
    }

    companion object {
        @JvmStatic fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}
