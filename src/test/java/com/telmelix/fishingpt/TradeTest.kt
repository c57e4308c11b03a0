/*
 * Tests the trade screen: sending turns to a users or AutoUsers account, the refusal messages, the
 * fee preview and the history list. Each test seeds accounts with account() or newPlayer and opens
 * trade through openTrade. It then drives the screen with send(), which fills idf and moneyid,
 * taps btnxn and returns the dialog's text. Outcomes are checked in both balances and in both
 * parties' lichsu subcollections, read back as (id, money, time-is-Timestamp) triples.
 */
package com.telmelix.fishingpt

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TradeTest {
    /** Opens trade from the account tab's tradebtn. */
    private fun openTrade(): trade {
        val main = launchMain().get()
        main.findViewById<View>(R.id.tradebtn).performClick()
        val screen = Robolectric.buildActivity(trade::class.java, nextStarted(trade::class.java)).setup().get()
        // Runs the looper once, so whatever the screen loads on open has posted before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /** Types the id and amount, taps send and returns the message of the dialog it shows. */
    private fun send(screen: trade, id: String, amount: String): String {
        // editText is the field inside the TextInputLayout; !! fails the test if the layout has
        // none.
        screen.findViewById<TextInputLayout>(R.id.idf).editText!!.setText(id)
        screen.findViewById<TextInputLayout>(R.id.moneyid).editText!!.setText(amount)
        screen.findViewById<View>(R.id.btnxn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message()
    }

    private fun message(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog is dismissed after its text is read, so it does not stay showing for the next
        // send.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    /**
     * Each entry's time is checked only to be a Timestamp, since its value is set when the entry
     * is written.
     */
    private fun lichsu(collection: String, id: String) = Firebase.firestore.collection(collection).document(id)
        .collection("lichsu").get().result.documents.map { Triple(it["id"], it["money"], it["time"] is Timestamp) }

    /** Stores a fresh account in users or AutoUsers with the balance and returns its id. */
    private fun account(collection: String, balance: Long): String {
        // nanoTime keeps every created id distinct within a run.
        val id = "nguoi-nhan-" + System.nanoTime()
        ref("$collection/$id").set(hashMapOf("timedurantions" to balance))
        return id
    }

    @Test
    fun sendingToAnotherPlayerMovesTheTurnsAndWritesBothHistories() {
        val other = account("users", 500)
        val me = newPlayer(10000).uid
        val screen = openTrade()

        // A send costs the sender the amount plus a 10% fee and credits the receiver only the
        // amount: 10000 − 5000 − 500 = 4500, and 500 + 5000 = 5500.
        assertEquals("Chuyển thành công", send(screen, other, "5000"))
        assertEquals(5500L, balance(other))
        assertEquals(10000L - 5000 - 500, balance(me))
        // Each history names the other party, with + on the receiver's side and − on the sender's.
        assertEquals(listOf(Triple(me, "+5000", true)), lichsu("users", other))
        assertEquals(listOf(Triple(other, "-5000", true)), lichsu("users", me))
    }

    @Test
    fun refusalsComeInTheCodesOrderAndANonDigitAmountSendsNothing() {
        val other = account("users", 0)
        val me = newPlayer(10200).uid
        val screen = openTrade()

        // The refusals are checked in this order: a blank id, the player's own id, an amount under
        // 2000, too little balance left, then an unknown id.
        assertEquals("Bạn phải điền ID cho đúng", send(screen, " ", "1000"))
        assertEquals("ID này là của bạn", send(screen, me, "1000"))
        assertEquals("Một lần gửi ít nhất là 2000 lượt", send(screen, other, "1999"))
        // 9000 + fee 900 = 10200 - 300: not below, so refused.
        assertEquals("Số dư lượt câu còn lại phải lớn hơn 500", send(screen, other, "9000"))
        // 2000 plus the 200 fee leaves 8000, which passes every earlier check, so only the missing
        // id is left to refuse it.
        assertEquals("Id không tồn tại", send(screen, "khong-co-" + System.nanoTime(), "2000"))

        screen.findViewById<TextInputLayout>(R.id.moneyid).editText!!.setText("2000")
        // The fee label follows the typed amount: 10% of 2000 is 200.
        assertEquals("Phí: 200", screen.findViewById<TextView>(R.id.phidichvu).text.toString())
        // The latest dialog is remembered so the test can show that a non-digit amount opens none.
        val last = ShadowDialog.getLatestDialog()
        screen.findViewById<TextInputLayout>(R.id.moneyid).editText!!.setText("20a0")
        assertEquals("Lỗi phân tích", screen.findViewById<TextView>(R.id.phidichvu).text.toString())
        screen.findViewById<View>(R.id.btnxn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(last, ShadowDialog.getLatestDialog())
        // After all the refusals, neither balance has moved.
        assertEquals(10200L, balance(me))
        assertEquals(0L, balance(other))
    }

    @Test
    fun withTheBotBoxCheckedTheTurnsGoToAutoUsers() {
        // The receiver exists only in AutoUsers.
        val bot = account("AutoUsers", 0)
        val me = newPlayer(5000).uid
        val screen = openTrade()

        val box = screen.findViewById<android.widget.CheckBox>(R.id.checkapp)
        // Checking checkapp shows a dialog, and its text must contain the phrase checked below.
        box.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(message().contains("được bật"))
        assertEquals("Chuyển thành công", send(screen, bot, "2000"))
        assertEquals(2000L, doc("AutoUsers/$bot")["timedurantions"])
        // Same 10% fee: 5000 − 2000 − 200 = 2800.
        assertEquals(5000L - 2200, balance(me))
        assertEquals(listOf(Triple(me, "+2000", true)), lichsu("AutoUsers", bot))
        // The bot's history sits under AutoUsers, while the sender's history stays under users.
        assertEquals(listOf(Triple(bot, "-2000", true)), lichsu("users", me))
    }

    @Test
    fun historyShowsNewestFirstOnOpenAndRefReloadsIt() {
        val me = newPlayer(0).uid
        val entries = Firebase.firestore.collection("users").document(me).collection("lichsu")
        // Each entry gets an auto id, so any ordering in the list has to come from the time field.
        fun store(id: String, money: String, at: Long) =
            entries.document().set(hashMapOf("id" to id, "money" to money, "time" to Timestamp(Date(at))))
        // Stored out of time order (b, a, c), so newest-first ordering in the list shows that
        // sorting took place.
        store("b", "+2000", 1_600_000_000_000)
        store("a", "-3000", 1_500_000_000_000)
        store("c", "+4000", 1_700_000_000_000)
        val screen = openTrade()
        val list = screen.findViewById<RecyclerView>(R.id.RecyclerViewhis)

        // Only the first row fits on Robolectric's screen: it is checked as bound, the order in the adapter.
        fun rows() = (list.adapter as hisAdapter).listItem.map { it.id }
        val first = list.getChildAt(0)
        assertEquals(listOf("c", "b", "a"), rows())
        assertEquals("c", first.findViewById<TextView>(R.id.idaccs).text.toString())
        assertEquals("+4000", first.findViewById<TextView>(R.id.moneytime).text.toString())
        // The row shows the time as Date.toString(), so the expected text is built the same way in
        // the test's time zone.
        assertEquals(Date(1_700_000_000_000).toString(), first.findViewById<TextView>(R.id.timea).text.toString())

        store("d", "-2000", 1_800_000_000_000)
        // Tapping ref reloads the list, and the entry just added must now lead it.
        screen.findViewById<View>(R.id.ref).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("d", "c", "b", "a"), rows())
        assertEquals("d", list.getChildAt(0).findViewById<TextView>(R.id.idaccs).text.toString())
    }
}
