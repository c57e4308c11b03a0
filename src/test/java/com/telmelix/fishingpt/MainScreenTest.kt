/*
 * Exercises MainActivity's tab bar, its sign-out controls, the home and account tabs, the
 * group-chat link and immersive mode. Each test starts from newPlayer and launchMain and acts
 * through performClick. Results are read from the view tree, the shadow application's
 * started-activity queue, the clipboard, toasts and Firestore.
 */
package com.telmelix.fishingpt

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Maps the three tab icons to the resource ids their drawables were loaded from.
     */
    private fun icons(main: MainActivity) =
        listOf(main.tab1icon, main.tab2icon, main.tab3icon).map { shadowOf((it as ImageView).drawable).createdFromResId }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun tabClicksAndSwipesMoveThePageAndSwapTheIcons() {
        newPlayer(0)
        val main = launchMain().get()
        val pager = main.findViewById<ViewPager>(R.id.viewpagermain)
        // Three fragments back the three tabs.
        assertEquals(3, main.supportFragmentManager.fragments.size)

        main.findViewById<View>(R.id.tab2).performClick()
        assertEquals(1, pager.currentItem)
        // The selected tab shows its alternate drawable and the others show their plain one; on
        // tab2 that gives ic_home, account2 and noti.
        assertEquals(listOf(R.drawable.ic_home, R.drawable.account2, R.drawable.noti), icons(main))
        main.findViewById<View>(R.id.tab3).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(R.drawable.ic_home, R.drawable.ic_account, R.drawable.thongbao2), icons(main))

        pager.currentItem = 0 // a swipe: only the page listener swaps the icons
        assertEquals(listOf(R.drawable.home2, R.drawable.ic_account, R.drawable.noti), icons(main))
        pager.currentItem = 1
        assertEquals(listOf(R.drawable.ic_home, R.drawable.account2, R.drawable.noti), icons(main))
        pager.currentItem = 2
        assertEquals(listOf(R.drawable.ic_home, R.drawable.ic_account, R.drawable.thongbao2), icons(main))
    }

    @Test
    fun signOutFromTheIconOrTheAccountCardOpensFlashActivity() {
        // Each sign-out control gets its own player and main screen, because the first click
        // finishes the activity.
        for (button in listOf(R.id.out, R.id.logoutacc)) {
            newPlayer(0)
            val main = launchMain().get()
            main.findViewById<View>(button).performClick()
            assertNull(Firebase.auth.currentUser)
            assertTrue(main.isFinishing)
            nextStarted(FlashActivity::class.java)
        }
    }

    @Test
    fun homeTabShowsTheVersionAndOpensTheDownloadPageAndTheShop() {
        newPlayer(0)
        val main = launchMain().get()
        // The version label is compared whole, including the app-name prefix.
        assertEquals("Fishing PT version 1.0", text(main, R.id.version))
        main.findViewById<View>(R.id.download).performClick()
        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://app-vendor.example/download-fishing-pt", download.dataString)
        main.findViewById<View>(R.id.gotoshop).performClick()
        nextStarted(Shop::class.java)
    }

    @Test
    fun accountTabShowsThePlayerFollowsTheBalanceCopiesTheIdAndOpensTrade() {
        val user = newPlayer(1500, "Minh")
        val main = launchMain().get()
        assertEquals(user.uid, text(main, R.id.idmm))
        assertEquals("Minh", text(main, R.id.name))
        // The balance is filled in asynchronously, so the looper runs once before it is read.
        idleUntil { true }
        assertEquals("1500", text(main, R.id.luotcau))
        // Incremented from outside the UI: 1500 + 250 = 1750 must appear without reopening the
        // screen, so the tab follows the document.
        Firebase.firestore.collection("users").document(user.uid).update("timedurantions", FieldValue.increment(250L))
        idleUntil { true }
        assertEquals("1750", text(main, R.id.luotcau))

        main.findViewById<View>(R.id.copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(user.uid, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Sao chép Thành Công", ShadowToast.getTextOfLatestToast())

        main.findViewById<View>(R.id.tradebtn).performClick()
        // trade is started with the player's uid in the "myid" extra.
        assertEquals(user.uid, nextStarted(trade::class.java).getStringExtra("myid"))
    }

    @Test
    fun groupChatOpensTheFetchedDiscordLinkAndNothingWhileItIsEmpty() {
        // Written before launch so MainActivity can read the url into its static discordlink
        // field.
        Firebase.firestore.collection("discordlink").document("Linkdiscord")
            .set(hashMapOf("url" to "https://discord.example/fishingpt", "thongbao" to "Chào mừng"))
        newPlayer(0)
        val main = launchMain().get()
        assertEquals("https://discord.example/fishingpt", MainActivity.discordlink)
        main.findViewById<View>(R.id.gc).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://discord.example/fishingpt", open.dataString)

        // The static field is emptied directly to check that gc starts nothing while the link is
        // empty.
        MainActivity.discordlink = ""
        main.findViewById<View>(R.id.gc).performClick()
        // nextStartedActivity is null when no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mainShopAndTradeTurnImmersiveWhenTheyGainFocus() {
        newPlayer(0)
        // The controller is kept so windowFocusChanged can be driven on it below.
        val mainController = launchMain()
        val main = mainController.get()
        main.findViewById<View>(R.id.gotoshop).performClick()
        val shop = Robolectric.buildActivity(Shop::class.java, nextStarted(Shop::class.java)).setup()
        main.findViewById<View>(R.id.tradebtn).performClick()
        val trade = Robolectric.buildActivity(trade::class.java, nextStarted(trade::class.java)).setup()
        // Only these three flags are checked; the and below masks out any other systemUiVisibility
        // bits.
        val immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        for (controller in listOf(mainController, shop, trade)) {
            val decor = controller.get().window.decorView
            // Clearing the flags first shows that gaining focus sets them, not some earlier state.
            decor.systemUiVisibility = 0
            controller.windowFocusChanged(true)
            assertEquals(immersive, decor.systemUiVisibility and immersive)
        }
    }
}
