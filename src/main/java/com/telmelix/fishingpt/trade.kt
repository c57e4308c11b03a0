/*
 * Lets the user send a number of "timedurantions" from their own Firestore account to another
 * account, and lists their past transfers. onCreate loads the user's "lichsu" entries, newest
 * first, into listItema, which hisAdapter shows. A snapshot listener keeps the local money balance
 * current, and a watcher on the amount field works out the fee and sets the check flag. The
 * confirm button chains async calls: look up the recipient, credit them, debit the sender by
 * amount plus fee, then add a history entry for each side. The checkbox picks whether the
 * recipient lives in "users" or "AutoUsers".
 */
package com.telmelix.fishingpt

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

/**
 * All state is set up in onCreate, and most of it lives in locals captured by listeners: myid,
 * check, money and db. The flow depends on Firestore callbacks running in order on the main
 * thread, each nested inside the one before.
 */
class trade : AppCompatActivity() {
    /**
     * Bound in onCreate. It gets a new layout manager and a new hisAdapter each time a history
     * query succeeds, rather than having an existing adapter notified.
     */
    lateinit var itemRecyclerView: RecyclerView
    /**
     * Holder reused by both history loaders. Each Firestore document is mapped into it and then
     * appended to listItema, so after a load it holds the last mapped entry.
     */
    var itemhis = history()
    /**
     * Backing list shared by the first history load and the refresh button. The first load only
     * appends, while a refresh clears it before re-querying.
     */
    var listItema = ArrayList<history>()

    /**
     * Confirm button. It is hidden while a transfer chain runs, and each outcome branch makes it
     * visible again, so a second transfer cannot start mid-chain.
     */
    lateinit var btnxn: AppCompatButton
    /**
     * Recipient ID field, nullable in type but assigned in onCreate and always dereferenced with
     * !!.
     */
    var IDinput: TextInputLayout? = null
    /**
     * Amount field. The same text is re-read and parsed at every step of the transfer chain, not
     * captured once.
     */
    var Money: TextInputLayout? = null
    /**
     * Shows the computed fee, or a parse-error label, set by the amount watcher.
     */
    lateinit var chietkhau: AppCompatTextView
    lateinit var ql: AppCompatImageView
    lateinit var ref: AppCompatImageView
    /**
     * When checked, transfers target the "AutoUsers" collection instead of "users". The button
     * handler reads checkappcheck, not this view.
     */
    lateinit var checkapp: AppCompatCheckBox
    /**
     * Mirrors the checkbox state. It starts false, so by default transfers go to another "users"
     * document.
     */
    var checkappcheck = false
    /**
     * Holds the balance snapshot listener so onDestroy can detach it. It is assigned in onCreate
     * before any chance of destruction.
     */
    lateinit var registration: ListenerRegistration
    /**
     * Binds views and starts the two Firestore reads: history and the live balance. It then
     * installs the listeners that drive a transfer: checkbox, refresh, confirm button and amount
     * watcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Account ID passed in by the caller as an extra of unchecked type. Every Firestore path
        // below uses myid.toString(), so the caller must supply it for the paths to name the
        // user's document.
        val myid = intent.extras?.get("myid")
        setContentView(R.layout.activity_trade)
        // show items
        itemRecyclerView = findViewById(R.id.RecyclerViewhis)
        // get id
        IDinput = findViewById(R.id.idf)
        // Destination toggle. Its listener below keeps checkappcheck in sync.
        checkapp = findViewById(R.id.checkapp)

        ql = findViewById(R.id.qltra)
        // Back icon simply closes the activity.
        ql.setOnClickListener { finish() }
        // get money
        Money = findViewById(R.id.moneyid)
        chietkhau = findViewById(R.id.phidichvu)
        // Refresh icon that reloads the history list when tapped.
        ref = findViewById(R.id.ref)
        // Captured by both the amount watcher and the confirm button. It stays false until a valid
        // amount has been typed, so taps before that do nothing at all and the button is not even
        // hidden.
        var check = false
        // thực hiển giao dịch
        btnxn = findViewById(R.id.btnxn)

        // On each toggle, records the new state and shows a one-button dialog saying where turns
        // will now be sent. Off keeps them inside this app, and on sends them to the "AutoUsers"
        // side.
        checkapp.setOnCheckedChangeListener { compoundButton, b ->
            checkappcheck=b
            if (b){
                MaterialAlertDialogBuilder(this)
                    .setMessage("Tùy chọn này được bật, lượt câu sẽ được chuyển qua ứng dụng auto bot discord!!")
                    .setPositiveButton(resources.getString(R.string.Close)){ dialogInterface: DialogInterface?, i: Int-> }
                    .show()
            }else{
                MaterialAlertDialogBuilder(this)
                    .setMessage("Tùy chọn này được tắt, lượt câu sẽ được chuyển trong nội bộ app fishing pt!!")
                    .setPositiveButton(resources.getString(R.string.Close)){ dialogInterface: DialogInterface?, i: Int-> }
                    .show()
            }
        }
        // get regex numbers only
        val regex = "^[0-9]+$".toRegex()
        // Single Firestore instance shared by the history reads, the balance listener and every
        // step of the transfer chain.
        val db = Firebase.firestore
        // Refresh re-runs the same history query as the first load. The icon is hidden and
        // transparent while it runs, then fades back in.
        ref.setOnClickListener {
            ref.alpha = 0f
            ref.visibility = View.INVISIBLE
            // Cleared before the query so the refreshed entries replace the earlier ones instead
            // of being appended after them.
            listItema.clear()
            // Reads users/{myid}/lichsu ordered by "time" descending, so the newest transfer is
            // first. This ordering relies on the server timestamp written into each entry.
            db.collection("users").document(myid.toString())
                .collection("lichsu").orderBy("time", Query.Direction.DESCENDING).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && !task.result.isEmpty) {
                        // Maps each returned document to a history object in query order, keeping
                        // the newest-first order in listItema.
                        for (documentSnapshot in task.result.documents) {
                            itemhis = documentSnapshot.toObject(history::class.java)!!
                            listItema.add(itemhis)
                        }
                        // Builds a new adapter over the shared list on each success. An empty or
                        // failed result leaves the RecyclerView's previous adapter in place.
                        val adapter = hisAdapter(this, listItema)
                        itemRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                        itemRecyclerView.setHasFixedSize(true)
                        itemRecyclerView.adapter = adapter
                    }
                    // Runs whether or not the query succeeded, so the refresh icon always comes
                    // back. It fades from alpha 0 to 1 over 1000 ms.
                    ref.visibility = View.VISIBLE
                    ref.animate().alpha(1f).setDuration(1000)
                }
        }

        // hiện thị lịch sử chuyển tiền
        db.collection("users").document(myid.toString())
            .collection("lichsu").orderBy("time", Query.Direction.DESCENDING).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isEmpty) {
                    // The first load appends to listItema without clearing it. That is fine here
                    // because the list starts empty at creation.
                    for (documentSnapshot in task.result.documents) {
                        itemhis = documentSnapshot.toObject(history::class.java)!!
                        listItema.add(itemhis)
                    }
                    // Same adapter and layout setup as the refresh path. If the user has no
                    // history, no adapter is attached.
                    val adapter = hisAdapter(this, listItema)
                    itemRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    itemRecyclerView.setHasFixedSize(true)
                    itemRecyclerView.adapter = adapter
                }
            }

        // get timdurantion myid
        var money: Long = 0
        // Keeps money equal to the sender's current "timedurantions" value on every snapshot.
        // Until the first snapshot arrives money is 0, so the balance check in the button handler
        // cannot pass yet.
        registration = db.collection("users").document(myid.toString())
            .addSnapshotListener { value, error -> if (value != null) money = value["timedurantions"].toString().toLong() }

        // Validates the inputs in this order: amount parsed, ID not blank, not the user's own ID
        // (only in the "users" mode), amount at least 2000, and balance enough for amount plus
        // fee. Only then does it start the async chain. Each failed check shows a dialog and
        // restores the button.
        btnxn.setOnClickListener {
                if (check) {
                    // Hidden before any check so the button cannot be pressed twice while the
                    // async lookups and writes are still pending.
                    btnxn.visibility = View.INVISIBLE
                    // An unchecked box means the recipient is looked up and credited in "users".
                    // The checked branch after the else uses "AutoUsers".
                    if (!checkappcheck) {
                        // Blank input, including spaces only, is rejected with the "fill in the ID
                        // correctly" dialog.
                        if (IDinput!!.editText!!.text.toString().trim().isNotEmpty()) {
                            // Compares myid with the raw ID text to stop a user sending to
                            // themselves. This self-check exists only in the "users" branch.
                            if (myid != IDinput!!.editText!!.text.toString()) {
                                // Parsing here depends on check, which is true only when the
                                // watcher saw digits that fit in a Long.
                                if (Money!!.editText!!.text!!.toString().toLong() >= 2000) {
                                    // Fee is amount / 100 * 10 using integer division, and amount
                                    // plus fee must stay below the balance minus 300. For example,
                                    // 2500 gives a fee of 250 and a total of 2750, so it passes
                                    // only when money is at least 3051. 2050 gives a fee of 200,
                                    // not 205, because 2050 / 100 is 20.
                                    if (Money!!.editText!!.text!!.toString().toLong() + Money!!.editText!!.text.toString().toLong() / 100 * 10 < money - 300) {
                                        // id bạn bè
                                        val id = IDinput!!.editText!!.text.toString()
                                        if (id != null) {
                                            // Reads the recipient document first so that nothing
                                            // is written when the ID does not exist. An
                                            // unsuccessful task returns early, and the failure
                                            // listener then restores the button and reports the
                                            // error.
                                            db.collection("users").document(id)
                                                .get()
                                                .addOnCompleteListener { task: Task<DocumentSnapshot> ->
                                                    if (!task.isSuccessful) return@addOnCompleteListener
                                                    // The recipient is credited only the bare amount,
                                                    // without the fee. FieldValue.increment adds on the
                                                    // server, so the current value does not need to be
                                                    // read first.
                                                    if (task.result.exists()) {
                                                        // xử lý money
                                                        db.collection("users").document(id)
                                                            .update(
                                                                "timedurantions",
                                                                FieldValue.increment(
                                                                    Money!!.editText!!.text.toString()
                                                                        .toLong()
                                                                )
                                                            )
                                                            .addOnSuccessListener {
                                                                // Runs only after the recipient's credit succeeded.
                                                                // It debits the sender by amount plus fee, for
                                                                // example -2750 for an amount of 2500. This is the
                                                                // same total the balance check used.
                                                                db.collection("users")
                                                                    .document(myid.toString())
                                                                    .update(
                                                                        "timedurantions",
                                                                        FieldValue.increment(
                                                                            -(Money!!.editText!!.text.toString()
                                                                                .toLong() + Money!!.editText!!.text.toString()
                                                                                .toLong() / 100 * 10)
                                                                        )
                                                                    )
                                                                    .addOnCompleteListener {
                                                                        // lưu lịch sử chuyển tiền
                                                                        // lịch sử nhận
                                                                        val amount =
                                                                            Money!!.editText!!.text
                                                                        // The "+$amount" and "-$amount" strings take the
                                                                        // field's current text, for example "+2500". These
                                                                        // strings record the amount without the fee. The
                                                                        // receiver's entry stores the sender's ID, and the
                                                                        // sender's entry stores the recipient's ID. Both use
                                                                        // serverTimestamp so the "time" ordering in the
                                                                        // history query places them correctly.
                                                                        val receivedEntry = hashMapOf(
                                                                            "id" to myid.toString(),
                                                                            "money" to "+$amount",
                                                                            "time" to FieldValue.serverTimestamp()
                                                                        )
                                                                        // lịch sử chuyển
                                                                        val sentEntry = hashMapOf(
                                                                            "id" to id,
                                                                            "money" to "-$amount",
                                                                            "time" to FieldValue.serverTimestamp()
                                                                        )
                                                                        // store into the recipient's account
                                                                        db.collection("users")
                                                                            .document(id)
                                                                            .collection("lichsu")
                                                                            .document()
                                                                            .set(receivedEntry)
                                                                            .addOnCompleteListener {
                                                                                // The sender's entry is written only after the
                                                                                // receiver's write finishes, and document() gives
                                                                                // each entry a newly generated ID. This is the entry
                                                                                // the history list of this screen will show after a
                                                                                // refresh.
                                                                                db.collection("users")
                                                                                    .document(
                                                                                        myid.toString()
                                                                                    )
                                                                                    .collection("lichsu")
                                                                                    .document()
                                                                                    .set(sentEntry)
                                                                                    .addOnCompleteListener {
                                                                                        // End of the chain: the button returns and a success
                                                                                        // dialog is shown.
                                                                                        btnxn.visibility =
                                                                                            View.VISIBLE
                                                                                        MaterialAlertDialogBuilder(
                                                                                            this
                                                                                        )
                                                                                            .setMessage(
                                                                                                "Chuyển thành công"
                                                                                            )
                                                                                            .setPositiveButton(
                                                                                                resources.getString(
                                                                                                    R.string.Close
                                                                                                )
                                                                                            ) { dialogInterface: DialogInterface?, i: Int -> }
                                                                                            .show()
                                                                                    }
                                                                            }
                                                                    }
                                                                    .addOnFailureListener {
                                                                        // Failure handler on the sender's debit task. It
                                                                        // restores the button and shows the
                                                                        // connection-failed dialog.
                                                                        btnxn.visibility =
                                                                            View.VISIBLE
                                                                        MaterialAlertDialogBuilder(
                                                                            this
                                                                        )
                                                                            .setMessage("Kết nối thất bại")
                                                                            .setPositiveButton(
                                                                                resources.getString(
                                                                                    R.string.Close
                                                                                )
                                                                            ) { dialogInterface: DialogInterface?, i: Int -> }
                                                                            .show()
                                                                    }
                                                            }
                                                            .addOnFailureListener {
                                                                // Reached when crediting the recipient fails. In
                                                                // that case the sender's debit and the history
                                                                // writes are never started.
                                                                btnxn.visibility =
                                                                    View.VISIBLE
                                                                MaterialAlertDialogBuilder(
                                                                    this
                                                                )
                                                                    .setMessage("Kết nối thất bại")
                                                                    .setPositiveButton(
                                                                        resources.getString(
                                                                            R.string.Close
                                                                        )
                                                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                                                    .show()
                                                            }
                                                    } else {
                                                        // The lookup succeeded but no document exists for
                                                        // that ID in "users", so the "ID does not exist"
                                                        // dialog is shown.
                                                        btnxn.visibility = View.VISIBLE
                                                        MaterialAlertDialogBuilder(this)
                                                            .setMessage("Id không tồn tại")
                                                            .setPositiveButton(resources.getString(
                                                                R.string.Close
                                                            ) ) { _: DialogInterface?, _: Int -> }
                                                            .show()
                                                    }
                                                }.addOnFailureListener {
                                                    // The recipient lookup itself failed, so the button
                                                    // is restored and a connection-failed dialog is
                                                    // shown.
                                                    btnxn.visibility = View.VISIBLE
                                                    MaterialAlertDialogBuilder(this)
                                                        .setMessage("Kết nối thất bại")
                                                        .setPositiveButton(resources.getString(
                                                            R.string.Close
                                                        ) ) { _: DialogInterface?, _: Int -> }
                                                        .show()
                                                }
                                        } else {
                                            btnxn.visibility = View.VISIBLE
                                            MaterialAlertDialogBuilder(this)
                                                .setMessage("Id trống")
                                                .setPositiveButton(resources.getString(
                                                    R.string.Close
                                                ) ) { _: DialogInterface?, _: Int -> }
                                                .show()
                                        }
                                    } else {
                                        // The amount plus fee is not below the balance minus 300,
                                        // so the transfer is refused with a remaining-balance
                                        // message.
                                        btnxn.visibility = View.VISIBLE
                                        MaterialAlertDialogBuilder(this)
                                            .setMessage("Số dư lượt câu còn lại phải lớn hơn 500")
                                            .setPositiveButton(resources.getString(R.string.Close)
                                            ) { dialogInterface: DialogInterface?, i: Int -> }
                                            .show()
                                    }
                                } else {
                                    // Amounts under 2000 are refused before the balance is
                                    // considered.
                                    btnxn.visibility = View.VISIBLE
                                    MaterialAlertDialogBuilder(this)
                                        .setMessage("Một lần gửi ít nhất là 2000 lượt")
                                        .setPositiveButton(resources.getString(R.string.Close)
                                        ) { dialogInterface: DialogInterface?, i: Int -> }
                                        .show()
                                }
                            } else {
                                // The typed ID matches the user's own myid, so the transfer is
                                // refused.
                                btnxn.visibility = View.VISIBLE
                                MaterialAlertDialogBuilder(this)
                                    .setMessage("ID này là của bạn")
                                    .setPositiveButton(resources.getString(R.string.Close)
                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                    .show()
                            }
                        } else {
                            // The ID field was empty or only whitespace.
                            btnxn.visibility = View.VISIBLE
                            MaterialAlertDialogBuilder(this)
                                .setMessage("Bạn phải điền ID cho đúng")
                                .setPositiveButton(resources.getString(R.string.Close)
                                ) { dialogInterface: DialogInterface?, i: Int -> }
                                .show()
                        }

                    } else {
                    // "AutoUsers" mode runs the same checks as the "users" branch except the
                    // self-ID comparison. The recipient is looked up and credited in "AutoUsers",
                    // while the sender is still debited and logged under "users".
                    if (IDinput!!.editText!!.text.toString().trim().isNotEmpty()) {
                        // Kiểu số lượng
                        if (Money!!.editText!!.text!!.toString().toLong() >= 2000) {
                            // Same fee rule and balance margin as the other branch. For example,
                            // 3000 gives a fee of 300 and a total of 3300, which needs money above
                            // 3600.
                            if (Money!!.editText!!.text!!.toString().toLong() + Money!!.editText!!.text.toString().toLong() / 100 * 10 < money - 300) {
                                // id bạn bè
                                val id = IDinput!!.editText!!.text.toString().trim()
                                if (id != null) {
                                    // Checks that the recipient exists in "AutoUsers" before any
                                    // write.
                                    db.collection("AutoUsers").document(id)
                                        .get()
                                        .addOnCompleteListener { task: Task<DocumentSnapshot> ->
                                            if (!task.isSuccessful) return@addOnCompleteListener
                                            // Credits the "AutoUsers" recipient by the bare
                                            // amount. Only on success does the chain go on to
                                            // debit the sender.
                                            if (task.result.exists()) {
                                                // xử lý money
                                                db.collection("AutoUsers").document(id)
                                                    .update(
                                                        "timedurantions",
                                                        FieldValue.increment(
                                                            Money!!.editText!!.text.toString()
                                                                .toLong()
                                                        )
                                                    )
                                                    .addOnSuccessListener {
                                                        // Debits the sender's "users" document by amount
                                                        // plus fee, the same figure as in the other branch.
                                                        db.collection("users")
                                                            .document(myid.toString())
                                                            .update(
                                                                "timedurantions",
                                                                FieldValue.increment(
                                                                    -(Money!!.editText!!.text.toString()
                                                                        .toLong() + Money!!.editText!!.text.toString()
                                                                        .toLong() / 100 * 10)
                                                                )
                                                            )
                                                            .addOnCompleteListener {
                                                                // lưu lịch sử chuyển tiền
                                                                // lịch sử nhận
                                                                val amount =
                                                                    Money!!.editText!!.text
                                                                // History entries are built as in the "users"
                                                                // branch. The receiver's entry goes under
                                                                // AutoUsers/{id}/lichsu, and the sender's entry
                                                                // under the sender's own "users" history.
                                                                val receivedEntry = hashMapOf(
                                                                    "id" to myid.toString(),
                                                                    "money" to "+$amount",
                                                                    "time" to FieldValue.serverTimestamp()
                                                                )
                                                                // lịch sử chuyển
                                                                val sentEntry = hashMapOf(
                                                                    "id" to id,
                                                                    "money" to "-$amount",
                                                                    "time" to FieldValue.serverTimestamp()
                                                                )
                                                                // store into the recipient's account
                                                                db.collection("AutoUsers")
                                                                    .document(id)
                                                                    .collection("lichsu")
                                                                    .document()
                                                                    .set(receivedEntry)
                                                                    .addOnCompleteListener {
                                                                        // The sender's history write starts only after the
                                                                        // "AutoUsers" recipient's entry has finished
                                                                        // writing.
                                                                        db.collection("users")
                                                                            .document(
                                                                                myid.toString()
                                                                            )
                                                                            .collection("lichsu")
                                                                            .document()
                                                                            .set(sentEntry)
                                                                            .addOnCompleteListener {
                                                                                // Success ends the chain by restoring the button and
                                                                                // confirming the transfer.
                                                                                btnxn.visibility =
                                                                                    View.VISIBLE
                                                                                MaterialAlertDialogBuilder(
                                                                                    this
                                                                                )
                                                                                    .setMessage(
                                                                                        "Chuyển thành công"
                                                                                    )
                                                                                    .setPositiveButton(
                                                                                        resources.getString(
                                                                                            R.string.Close
                                                                                        )
                                                                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                                                                    .show()
                                                                            }
                                                                    }
                                                            }
                                                            .addOnFailureListener {
                                                                // Failure handler on the sender's debit task in
                                                                // "AutoUsers" mode.
                                                                btnxn.visibility =
                                                                    View.VISIBLE
                                                                MaterialAlertDialogBuilder(
                                                                    this
                                                                )
                                                                    .setMessage("Kết nối thất bại")
                                                                    .setPositiveButton(
                                                                        resources.getString(
                                                                            R.string.Close
                                                                        )
                                                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                                                    .show()
                                                            }
                                                    }
                                                    .addOnFailureListener {
                                                        // Crediting the "AutoUsers" recipient failed, so no
                                                        // debit or history write follows.
                                                        btnxn.visibility =
                                                            View.VISIBLE
                                                        MaterialAlertDialogBuilder(
                                                            this
                                                        )
                                                            .setMessage("Kết nối thất bại")
                                                            .setPositiveButton(
                                                                resources.getString(
                                                                    R.string.Close
                                                                )
                                                            ) { dialogInterface: DialogInterface?, i: Int -> }
                                                            .show()
                                                    }
                                            } else {
                                                // No "AutoUsers" document has that ID.
                                                btnxn.visibility = View.VISIBLE
                                                MaterialAlertDialogBuilder(this)
                                                    .setMessage("Id không tồn tại")
                                                    .setPositiveButton(resources.getString(R.string.Close)
                                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                                    .show()
                                            }
                                        }.addOnFailureListener { e ->
                                            btnxn.visibility = View.VISIBLE
                                            // The recipient lookup failed, so the button is
                                            // restored and a connection-failed dialog is shown.
                                            MaterialAlertDialogBuilder(this)
                                                .setMessage("Kết nối thất bại")
                                                .setPositiveButton(resources.getString(R.string.Close)
                                                ) { dialogInterface: DialogInterface?, i: Int -> }
                                                .show()
                                        }
                                } else {
                                    btnxn.visibility = View.VISIBLE
                                    MaterialAlertDialogBuilder(this)
                                        .setMessage("Id trống")
                                        .setPositiveButton(resources.getString(R.string.Close)
                                        ) { dialogInterface: DialogInterface?, i: Int -> }
                                        .show()
                                }
                            } else {
                                // Insufficient balance for amount plus fee, using the same margin
                                // of 300 as the "users" branch.
                                btnxn.visibility = View.VISIBLE
                                MaterialAlertDialogBuilder(this)
                                    .setMessage("Số dư lượt còn lại phải lớn hơn 500")
                                    .setPositiveButton(resources.getString(R.string.Close)
                                    ) { dialogInterface: DialogInterface?, i: Int -> }
                                    .show()
                            }
                        } else {
                            // Below the minimum of 2000 per send.
                            btnxn.visibility = View.VISIBLE
                            MaterialAlertDialogBuilder(this)
                                .setMessage("Một lần gửi ít nhất là 2000 lượt")
                                .setPositiveButton(resources.getString(R.string.Close)
                                ) { dialogInterface: DialogInterface?, i: Int -> }
                                .show()
                        }
                    } else {
                        // The ID field was blank.
                        btnxn.visibility = View.VISIBLE
                        MaterialAlertDialogBuilder(this)
                            .setMessage("Bạn phải điền ID cho đúng")
                            .setPositiveButton(resources.getString(R.string.Close)
                            ) { dialogInterface: DialogInterface?, i: Int -> }
                            .show()
                    }
                }
            }
        }

        // Recomputes the fee preview and the check flag on every edit of the amount field. This is
        // the only place that enables the confirm button's logic.
        Money!!.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Requires digits only (the regex allows no sign or spaces) and a value that fits
                // in a Long. A digit string too long for a Long fails toLongOrNull, and empty text
                // fails the regex.
                if (s.toString().matches(regex) && s.toString().toLongOrNull() != null) {
                    val a = s.toString().toLong()
                    // Shows the same integer fee the transfer will charge. For example, 1999 shows
                    // 190 (1999 / 100 = 19, times 10) and 99 shows 0.
                    chietkhau.text = "Phí: " + a / 100 * 10
                    // Lets the confirm button proceed and guarantees that the toLong calls in the
                    // handler see parseable text.
                    check = true
                } else {
                    chietkhau.text = "Lỗi phân tích"
                    // Any invalid text shows a parse-error label and blocks the confirm button
                    // until the amount is fixed.
                    check = false
                }
            }
        })
    }

    /**
     * Detaches the balance listener so Firestore stops delivering snapshots to this activity's
     * money variable after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        registration.remove()
    }

    /**
     * Passes every window focus change to FullScreenHelper.setFullScreenOnWindowFocusChanged
     * together with this activity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus)
    }
}
