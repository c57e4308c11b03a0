/*
 * Tests the Shop activity in five areas: buying features with turns, product prices and purchases
 * through BillingClient's prices and pending purchases, earlier purchases shown on open, the
 * remove-ads purchase, and the dialog for a failed product query. BillingClient.reset() runs
 * before each test, so prices and purchases from one test do not reach the next. Balances and the
 * tinhnang and removeads documents are read back from Firestore to check each outcome.
 */
package com.telmelix.fishingpt

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import timeserver.Stamp2Server

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Price text per product id, as the billing query reports it and the matching button shows it.
     */
    private val products = mapOf("get10k" to "10.000 đ", "get50k" to "50.000 đ", "get100k" to "100.000 đ", "ads1" to "20.000 đ")
    /**
     * Product id to the button that buys it.
     */
    private val buttons = mapOf("get10k" to R.id.mua10k, "get50k" to R.id.mua50k, "get100k" to R.id.mua100k, "ads1" to R.id.nhan1000)

    @Before
    fun cleanBilling() = BillingClient.reset()

    /** Opens the shop the way a player does: the app's start, then the home tab's gotoshop. */
    private fun openFromHome(): Shop {
        val main = launchMain().get()
        main.findViewById<View>(R.id.gotoshop).performClick()
        return Robolectric.buildActivity(Shop::class.java, nextStarted(Shop::class.java)).setup().get()
    }

    @Test
    fun buyingAFeatureWithTurnsTakesThePriceAndShowsItBought() {
        val uid = newPlayer(5000).uid
        val shop = openFromHome()
        idleUntil { true }
        shop.findViewById<View>(R.id.buyjump).performClick()
        // The purchase is written asynchronously, so the test polls until the success toast
        // appears.
        idleUntil { ShadowToast.showedToast("Mua thành công!!") }
        // Buying jump took 3000 turns: 5000 − 3000 leaves 2000.
        assertEquals(2000L, balance(uid))
        assertEquals(true, doc("users/$uid/tinhnang/jump")["buy"])
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.damuajump).visibility)
        assertTrue(shop.findViewById<View>(R.id.buyjump).visibility != View.VISIBLE)
        // fisview closes the shop.
        shop.findViewById<View>(R.id.fisview).performClick()
        assertTrue(shop.isFinishing)
    }

    @Test
    fun billingShowsPricesAndCreditsAPurchase() {
        BillingClient.prices.putAll(products)
        val uid = newPlayer(0).uid
        val shop = openFromHome()
        // The four buttons become visible once the prices have come back.
        idleUntil { buttons.values.all { shop.findViewById<View>(it).visibility == View.VISIBLE } }
        for ((sku, id) in buttons) assertEquals(products[sku], shop.findViewById<Button>(id).text.toString())

        // Delivers a get50k purchase: a zero balance must become 50,000 and the pending list must
        // end empty.
        BillingClient.completePurchase("get50k")
        idleUntil { ShadowToast.showedToast(shop.getString(R.string.thanhcong)) }
        assertEquals(50000L, balance(uid))
        assertTrue(BillingClient.pending.isEmpty())
    }

    @Test
    fun notEnoughTurnsChangesNothingAndEarlierPurchasesShowOnOpen() {
        val uid = newPlayer(3000).uid
        // Earlier purchases stored before opening: the tbc feature bought, and a removeads entry
        // with isads true.
        ref("users/$uid/tinhnang/tbc").set(hashMapOf("buy" to true))
        ref("users/$uid/removeads/thu1").set(hashMapOf("isads" to true))
        // Built directly rather than through the home tab.
        val shop = Robolectric.buildActivity(Shop::class.java).setup().get()
        idleUntil { true }
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.damuatb).visibility)
        assertTrue(shop.findViewById<View>(R.id.buytb).visibility != View.VISIBLE)
        assertEquals(View.GONE, shop.findViewById<View>(R.id.damuaqc).visibility)

        shop.findViewById<View>(R.id.buyjump).performClick()
        idleUntil { ShadowToast.showedToast("Số lượt câu không đủ để mua!!") }
        assertEquals(3000L, balance(uid))
        assertFalse(doc("users/$uid/tinhnang/jump").exists())
        // With the purchase refused, damuajump stays INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, shop.findViewById<View>(R.id.damuajump).visibility)
    }

    @Test
    fun removeAdsPurchaseWritesTenDaysAndRestartsTheApp() {
        // The expected timeconlai below is computed from the local clock.
        Stamp2Server.start()
        BillingClient.prices.putAll(products)
        val uid = newPlayer(0).uid
        val shop = Robolectric.buildActivity(Shop::class.java).setup().get()
        idleUntil { shop.findViewById<View>(R.id.nhan1000).visibility == View.VISIBLE }

        val before = System.currentTimeMillis()
        BillingClient.completePurchase("ads1")
        idleUntil { doc("users/$uid/removeads/thu1").exists() }
        val after = System.currentTimeMillis()
        val thu1 = doc("users/$uid/removeads/thu1")
        // 864,000,000 ms is 10 × 24 × 3600 × 1000, ten days past the moment of purchase.
        assertTrue(thu1["timeconlai"] as Long in before + 864000000..after + 864000000)
        assertEquals(true, thu1["isads"])
        idleUntil { ShadowToast.showedToast("Mua thành công, Ứng dụng sẽ khởi động sau vài giây") }

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The restart comes after a delay, so this waits up to 10 s of real time for FlashActivity
        // to be the next start; peek leaves it queued.
        idleUntil(10000) { app.peekNextStartedActivity()?.component?.className == FlashActivity::class.java.name }
    }

    @Test
    fun aFailedProductQueryShowsDisconecWhoseCloseEndsTheShop() {
        // Only two of the four products get prices, which makes the product query fail and the
        // shop show the disconec dialog.
        BillingClient.prices["get10k"] = "10.000 đ"
        BillingClient.prices["get50k"] = "50.000 đ"
        newPlayer(0)
        val shop = Robolectric.buildActivity(Shop::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(shop.getString(R.string.disconec), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog's positive button must finish the shop.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shop.isFinishing }
    }
}
