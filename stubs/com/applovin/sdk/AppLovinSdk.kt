// Stand-in for the AppLovin SDK, which can't be had here: only the members thongbaoFragment calls.
// A plain stand-in: initializing always succeeds, later on the main thread.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdkConfiguration

class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    var mediationProvider: String? = null

    fun initializeSdk(listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic fun getInstance(context: Context?) = instance
    }
}
