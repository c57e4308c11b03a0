/*
 * Drives the ads tab (thongbaoFragment) under Robolectric against Firestore and the Stamp2Server
 * time source that launchMain points the app at. Each test makes a player with newPlayer and opens
 * the main screen through adsTab. It then waits with cardsLoaded until the cards' time check has
 * landed, taps cards, and reads users/{uid}/ads20/ads and the balance back through the TestSupport
 * helpers. Card state is judged by background colour, label text and the stored adNNN values, and
 * rewards by the balance and the latest toast.
 */
package com.telmelix.fishingpt

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import com.android.volley.NetworkDispatcher
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.time.Instant
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import timeserver.Stamp2Server

@RunWith(RobolectricTestRunner::class)
class AdsTabTest {
    /**
     * The application context, used to resolve colours and strings for comparison.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Cooldown a tapped card gets: 18 × 60 × 1000 = 1,080,000 ms, added to the tap time to give
     * the stored adNNN value.
     */
    private val eighteenMin = 18 * 60 * 1000L
    /**
     * The toast text expected when the time source cannot be reached; it is compared verbatim.
     */
    private val noServer = "Không kết nối được tới máy chủ, Hãy đổi mạng wifi"

    /**
     * Launches the app with stamp2 as the time URL and returns the thongbaoFragment among the main
     * screen's fragments; single() fails the test if there is none or more than one.
     */
    private fun adsTab(stamp2: String = Stamp2Server.start()): thongbaoFragment {
        return launchMain(stamp2).get().supportFragmentManager.fragments.filterIsInstance<thongbaoFragment>().single()
    }

    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * The card's default background colour, which tells the states apart: a5 for open, white while
     * a tap is being handled, black while cooling.
     */
    private fun CardView.color() = cardBackgroundColor.defaultColor
    /**
     * Reads adNNN from the player's ads document as a Long; it is either a small starting value or
     * the epoch-millisecond time a card cools until.
     */
    private fun ad(uid: String, n: Int) = doc("users/$uid/ads20/ads")["ad$n"] as Long
    /**
     * Builds the expected cooldown label from R.string.timeads, then the local hour, sep and
     * minute; Calendar gives Ints, so 14:05 with sep "H:" becomes timeads + "14H:5", with no zero
     * padding.
     */
    private fun cooling(at: Long, sep: String): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return app.getString(R.string.timeads) + c.get(Calendar.HOUR_OF_DAY) + sep + c.get(Calendar.MINUTE)
    }

    /**
     * Counts live Volley NetworkDispatcher threads, so the counts before and after the taps can
     * show that no extra request queue was started.
     */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    /**
     * Waits until the cards' time check is in and a while more, in which a reward for the ad that opening the
     * tab shows would land.
     */
    private fun cardsLoaded(f: thongbaoFragment) {
        idleUntil { f.text104.text != "Đang tải..." }
        // The real-time sleep lets background callbacks post their results, and the looper idle
        // then runs them on the main thread.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingAnOpenCardGivesHundredTurnsAndStartsThatCardsCooldown() {
        // A zero balance makes each reward show as exactly +100 per tap.
        val user = newPlayer(0)
        // Written before the tab opens, so texttb can show this thongbao field on load.
        Firebase.firestore.collection("discordlink").document("Linkdiscord").set(hashMapOf("thongbao" to "Tin mới"))
        val f = adsTab()
        cardsLoaded(f)
        assertEquals("Tin mới", f.texttb.text.toString())
        // the ad shown on opening the tab was chosen by no card: it gives nothing and cools no card
        assertEquals(0L, balance(user.uid))
        val ads = doc("users/${user.uid}/ads20/ads")
        // A fresh player's cards start as 1, 1, 2, 3, 4 for ad100..ad104, and every card shows as
        // open with the a100 label.
        assertEquals(listOf(1L, 1L, 2L, 3L, 4L), (100..104).map { ads["ad$it"] })
        for ((card, text) in listOf(f.ads100 to f.text100, f.ads101 to f.text101, f.ads102 to f.text102, f.ads103 to f.text103, f.ads104 to f.text104)) {
            assertEquals(color(R.color.a5), card.color())
            assertEquals(app.getString(R.string.a100), text.text.toString())
        }

        // Dispatcher thread count before any tap; it is compared at the end.
        val threads = volleyThreads()
        // Only cards 100 and 102 are tapped, which leaves 101, 103 and 104 as controls that must
        // keep their starting values.
        for ((n, card, text) in listOf(Triple(100, f.ads100, f.text100), Triple(102, f.ads102, f.text102))) {
            val before = Instant.now().toEpochMilli()
            val toasts = ShadowToast.shownToastCount()
            val turns = balance(user.uid)
            card.performClick()
            // Checked right after the click and before the looper runs: the card is already white
            // and no longer clickable.
            assertEquals(color(R.color.white), card.color())
            assertFalse(card.isClickable)
            // The reward and the black cooling colour arrive asynchronously, so both are polled
            // together.
            idleUntil { balance(user.uid) == turns + 100 && card.color() == color(R.color.black) }
            val after = Instant.now().toEpochMilli()
            val at = ad(user.uid, n)
            // The stored end must fall between the time before the click and the time after the
            // reward, each plus 18 minutes; a tap at 1,000,000 ms with the reward seen at
            // 1,002,000 ms allows 2,080,000..2,082,000.
            assertTrue("ad$n = $at", at in before + eighteenMin..after + eighteenMin)
            // the created-document copy shows ad100's time as "…H-…" with no leading space, ad102's as " …H:…"
            assertTrue("${text.text}", text.text.toString().trim() in listOf(cooling(at, "H-"), cooling(at, "H:")))
            assertTrue(ShadowToast.shownToastCount() > toasts)
            assertEquals("+100", ShadowToast.getTextOfLatestToast())
        }
        // The untouched cards still hold their starting values.
        assertEquals(listOf(1L, 3L, 4L), listOf(ad(user.uid, 101), ad(user.uid, 103), ad(user.uid, 104)))
        assertEquals("one request queue serves the tab", threads, volleyThreads())
    }

    @Test
    fun aCardStillCoolingDownShowsItsTimeAndATapGivesNothing() {
        val user = newPlayer(0)
        // Two hours ahead, so ad100 is still cooling when the tab loads.
        val until = Instant.now().toEpochMilli() + 2 * 3600 * 1000
        // set replaces the whole ads document: ad100 is in the future and the other four are 1.
        ref("users/${user.uid}/ads20/ads")
            .set(hashMapOf("ad100" to until, "ad101" to 1, "ad102" to 1, "ad103" to 1, "ad104" to 1))
        val f = adsTab()
        cardsLoaded(f)
        // A cooling card's label has a leading space and the "H:" separator, while the toast on
        // tapping it uses "H-" with no space.
        assertEquals(" " + cooling(until, "H:"), f.text100.text.toString())
        assertEquals(color(R.color.black), f.ads100.color())
        assertEquals(app.getString(R.string.a100), f.text101.text.toString())

        f.ads100.performClick()
        assertEquals(cooling(until, "H-"), ShadowToast.getTextOfLatestToast())
        // The sleep and looper idle give any reward write time to land before the balance and
        // ad100 are checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, balance(user.uid))
        assertEquals(until, ad(user.uid, 100))
    }

    @Test
    fun anUnreachableTimeServerToastsAndGivesNothing() {
        val user = newPlayer(0)
        try {
            // Points the time URL at a loopback port where no server is expected to answer, so the
            // tab's time check fails.
            adsTab("http://127.0.0.1:1/stamp2")
            idleUntil { ShadowToast.shownToastCount() >= 1 }
            assertEquals(noServer, ShadowToast.getTextOfLatestToast())
            assertEquals(0L, balance(user.uid))
            // With the time check failed, the card values stay at a fresh player's starting
            // values.
            assertEquals(listOf(1L, 1L, 2L, 3L, 4L), (100..104).map { ad(user.uid, it) })
        } finally {
            // Stamp2Server.start() runs in finally, whatever the assertions above did.
            Stamp2Server.start()
        }
    }

    @Test
    fun anAutoClickerAppSwapsThePanelAndGotoautoOpensTheStore() {
        val user = newPlayer(0)
        // Installing this package in the shadow package manager makes the tab take its
        // auto-clicker branch: qc is hidden and qc2 is shown.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.arlosoft.macrodroid"
            applicationInfo = ApplicationInfo().apply { packageName = "com.arlosoft.macrodroid" }
        })
        val f = adsTab()
        cardsLoaded(f)
        assertEquals(View.GONE, f.qc.visibility)
        assertEquals(View.VISIBLE, f.qc2.visibility)

        f.gotoauto.performClick()
        // The gotoauto intent is taken from the shadow application's queue of started activities.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", intent.dataString)
    }
}
