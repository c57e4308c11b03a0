// Stand-in for Unity Ads, which can't be had here: only the members thongbaoFragment calls.
// A plain stand-in: initializing succeeds, an ad loads, and a loaded ad shows and completes,
// each reported later on the main thread, so the app's own reward code runs.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}

class UnityAdsShowOptions

object UnityAds {
    enum class UnityAdsInitializationError
    enum class UnityAdsLoadError
    enum class UnityAdsShowError { NOT_READY }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private val loaded = mutableSetOf<String>()

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, initializationListener: IUnityAdsInitializationListener?) {
        post { initializationListener?.onInitializationComplete() }
    }

    @JvmStatic
    fun load(placementId: String, loadListener: IUnityAdsLoadListener?) {
        loaded.add(placementId)
        post { loadListener?.onUnityAdsAdLoaded(placementId) }
    }

    // A placement shows once per load.
    @JvmStatic
    fun show(activity: Activity, placementId: String, showOptions: UnityAdsShowOptions, showListener: IUnityAdsShowListener?) {
        val ready = loaded.remove(placementId)
        post {
            if (!ready) {
                showListener?.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "no ad loaded for $placementId")
            } else {
                showListener?.onUnityAdsShowStart(placementId)
                showListener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
            }
        }
    }
}
