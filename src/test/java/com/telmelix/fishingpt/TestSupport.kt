package com.telmelix.fishingpt

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import timeserver.Stamp2Server

/** Runs the main looper, with real time passing for Volley's threads, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in time", System.nanoTime() < end)
        Thread.sleep(20)
    }
}

/** Runs the main looper for a stretch of its clock (timers posted to it, e.g. the splash countdown). */
fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Signs a fresh player in and stores users/{uid} with the balance, through the same stand-ins the app uses. */
fun newPlayer(balance: Long, name: String = "Người chơi"): FirebaseUser {
    val user = FirebaseUser(UUID.randomUUID().toString().take(28), name, null)
    Firebase.auth.currentUser = user
    Firebase.firestore.collection("users").document(user.uid).set(hashMapOf("timedurantions" to balance))
    return user
}

/** The document at a path such as "users/{uid}/tinhnang/jump". */
fun ref(path: String): DocumentReference {
    val parts = path.split('/')
    var ref = Firebase.firestore.collection(parts[0]).document(parts[1])
    for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
    return ref
}

fun doc(path: String): DocumentSnapshot = ref(path).get().result

fun balance(uid: String) = doc("users/$uid")["timedurantions"] as Long

/**
 * Starts the app from its launcher, waits out the splash and returns the main screen it opens; the app's
 * stamp2 URLs point at [stamp2], by default the time-server replacement.
 */
fun launchMain(stamp2: String = Stamp2Server.start()): ActivityController<MainActivity> {
    System.setProperty(Stamp2Server.SETTING, stamp2)
    Robolectric.buildActivity(FlashActivity::class.java).setup()
    idleFor(5)
    shadowOf(Looper.getMainLooper()).idle()
    return Robolectric.buildActivity(MainActivity::class.java, nextStarted(MainActivity::class.java)).setup()
}

fun nextStarted(type: Class<out Activity>): Intent {
    val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
    assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
    return intent
}
