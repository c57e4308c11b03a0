/*
 * Runs a fixed chain on the main thread: a delayed signIn, then openMain, then startMain, each
 * step reached only from the previous step's success callback. A failed sign-in or user read is
 * only logged, so the chain stops and this screen stays open.
 */
package com.telmelix.fishingpt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

private const val LOG_TAG = "SplashActivity"
private const val COUNTER_TIME = 5L

/**
 * The launcher: shows the app's name for COUNTER_TIME seconds, signs in when nobody is, makes sure
 * users/{uid} exists (every screen reads its "timedurantions"), then opens MainActivity.
 */
class FlashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flash)
        // COUNTER_TIME is in seconds, so 5 * 1000 gives a 5000 ms delay.
        Handler(Looper.getMainLooper()).postDelayed({ signIn() }, COUNTER_TIME * 1000)
    }

    private fun signIn() {
        val user = Firebase.auth.currentUser
        if (user != null) {
            openMain(user.uid)
            return
        }
        Firebase.auth.signInAnonymously()
            .addOnSuccessListener { openMain(it.user!!.uid) }
            .addOnFailureListener { Log.e(LOG_TAG, "Sign-in failed", it) }
    }

    private fun openMain(uid: String) {
        val userRef = Firebase.firestore.collection("users").document(uid)
        userRef.get().addOnSuccessListener { document ->
            if (document.exists()) {
                startMain()
            } else {
                // A failed write has no listener, so the user stays on this screen with nothing
                // logged.
                userRef.set(hashMapOf("timedurantions" to 0)).addOnSuccessListener { startMain() }
            }
        }.addOnFailureListener { Log.e(LOG_TAG, "Reading users/$uid failed", it) }
    }

    private fun startMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}
