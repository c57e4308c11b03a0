/*
 * Checks the splash screen's countdown and sign-in. After four seconds of looper clock no activity
 * has been started. After one more second, MainActivity is the next started activity and the
 * splash is finishing. The player's users document is either created with a zero balance or, for a
 * returning player, left as stored.
 */
package com.telmelix.fishingpt

import android.os.Looper
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlashActivityTest {
    @Test
    fun startSignsInCreatesTheUserAndOpensMainAfterTheCountdown() {
        // Signing out first makes the splash sign a new user in.
        Firebase.auth.signOut()
        val flash = Robolectric.buildActivity(FlashActivity::class.java).setup().get()
        idleFor(4)
        // peek leaves the started-activity queue as it is, so nextStarted below can still take
        // MainActivity from it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())

        idleFor(1)
        shadowOf(Looper.getMainLooper()).idle()
        nextStarted(MainActivity::class.java)
        assertTrue(flash.isFinishing)
        val uid = Firebase.auth.currentUser!!.uid
        assertEquals(0L, balance(uid))
    }

    @Test
    fun aSecondStartKeepsTheStoredBalance() {
        // The stored balance of 1234 must survive the splash's user setup unchanged.
        val user = newPlayer(1234)
        Robolectric.buildActivity(FlashActivity::class.java).setup()
        idleFor(5)
        shadowOf(Looper.getMainLooper()).idle()
        nextStarted(MainActivity::class.java)
        assertEquals(user.uid, Firebase.auth.currentUser!!.uid)
        assertEquals(1234L, balance(user.uid))
    }
}
