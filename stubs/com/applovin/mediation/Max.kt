// Stand-in for AppLovin MAX's ad types, which can't be had here: only what thongbaoFragment names.
package com.applovin.mediation

class MaxAd(val adUnitId: String)

class MaxError(val message: String)

class MaxReward(val amount: Int, val label: String)

interface MaxRewardedAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onRewardedVideoStarted(ad: MaxAd)
    fun onRewardedVideoCompleted(ad: MaxAd)
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
