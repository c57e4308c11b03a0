package com.telmelix.fishingpt

/**
 * Private to this file, so other files may declare their own LOG_TAG.
 */
private const val LOG_TAG = "SplashActivity"
private const val COUNTER_TIME = 5L
