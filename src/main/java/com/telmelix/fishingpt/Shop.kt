/*
 * Runs an in-app shop screen that sells two kinds of goods: features paid for out of the user's
 * Firestore balance field timedurantions, and store products bought through the Play Billing
 * library. In onCreate the activity builds one BillingClient and connects it. That client's
 * listener passes each new PURCHASED, unacknowledged purchase to verifyPurchases2. onCreate also
 * reads three feature documents and a removeads document to decide which buy or owned controls
 * show. Once billing connects, the four getProductDetails methods fetch prices and wire the buy
 * buttons to launchBillingFlow. verifyPurchases2 consumes the purchase, then credits the balance
 * or writes the ad-removal record, and onResume re-runs it for purchases not yet handled.
 */
package com.telmelix.fishingpt

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Request.Method
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * All work happens in callbacks on the shared fields below, so the views must be bound in onCreate
 * before any Firestore or billing callback can fire and touch them.
 */
class Shop : AppCompatActivity() {
    /**
     * Buy buttons for the store products get10k, get50k and get100k; each stays as laid out until
     * its getProductDetails method sets its price text, its click handler and VISIBLE.
     */
    lateinit var get10k: AppCompatButton
    lateinit var get50k: AppCompatButton
    /**
     * Buy button for the jump feature; it is swapped for damuajump once the feature document says
     * buy is true.
     */
    lateinit var buyjump: AppCompatButton
    /**
     * Buy button for the ads1 product; getProductDetails4 wires and shows it, and the ads1 branch
     * of verifyPurchases2 hides it after a successful purchase.
     */
    lateinit var ads: AppCompatButton
    /**
     * Card holding the ad-removal offer; onCreate sets it to GONE when the removeads/thu1 document
     * has isads true.
     */
    lateinit var damuaqc: CardView
    /**
     * Each damua* view is the owned marker paired with a buy* button; the code only ever shows one
     * of a pair by setting the other INVISIBLE or GONE.
     */
    lateinit var damuatb: AppCompatButton
    lateinit var buytb: AppCompatButton
    lateinit var damualoc: AppCompatButton
    lateinit var buyloc: AppCompatButton
    lateinit var get100k: AppCompatButton
    lateinit var fisview: AppCompatImageView
    /**
     * Overlay and spinner shown while work is pending; onCreate, verifyPurchases2 and
     * getProductDetails4 each toggle both together, so the two fields should always change as a
     * pair.
     */
    lateinit var loadingshop: LinearLayoutCompat
    lateinit var loadingpro: ProgressBar
    /**
     * Every read and write goes under users/<uid>, with feature flags in the tinhnang
     * subcollection and ad removal in removeads/thu1.
     */
    var db: FirebaseFirestore = Firebase.firestore
    /**
     * Captured once when the activity is constructed; every use dereferences it with !!, so a
     * signed-out user makes those calls throw NullPointerException.
     */
    var user = Firebase.auth.currentUser
    lateinit var damuajump: AppCompatButton
    /**
     * Built in onCreate and used by onResume, connectToGooglePlayBilling, verifyPurchases2 and the
     * getProductDetails methods; lateinit, so none of them may run before onCreate assigns it.
     */
    private lateinit var billingClient2: BillingClient


    var chay: Boolean = false
    /**
     * Same object as this, used where code inside lambdas needs the Activity for runOnUiThread and
     * launchBillingFlow.
     */
    var activity: Shop = this

    /**
     * Binds the views, shows the loading overlay, sets up billing and issues the Firestore reads
     * that configure the feature and ad-removal controls. Only the synchronous calls are inside
     * the try; the completion listeners run later, outside it.
     */
    @SuppressLint("WrongThread")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        get10k = findViewById(R.id.mua10k)
        ads = findViewById(R.id.nhan1000)
        get50k = findViewById(R.id.mua50k)
        damuaqc = findViewById(R.id.damuaqc)
        buyjump = findViewById(R.id.buyjump)
        buyloc = findViewById(R.id.buyloc)
        buytb = findViewById(R.id.buytb)
        damuajump = findViewById(R.id.damuajump)
        damualoc = findViewById(R.id.damualoc)
        damuatb = findViewById(R.id.damuatb)
        get100k = findViewById(R.id.mua100k)
        fisview = findViewById(R.id.fisview)
        loadingshop = findViewById(R.id.loadingshop)
        loadingpro = findViewById(R.id.dcx)
        // The fisview image acts as a close control and simply ends the activity.
        fisview.setOnClickListener {
            finish()
        }
        // The overlay goes up before any asynchronous work starts; it is taken down at the end of
        // this try block and again later by getProductDetails4 and verifyPurchases2.
        loadingshop.visibility = View.VISIBLE
        loadingpro.visibility = View.VISIBLE
        try {
            // The listener set here is the single entry point for purchases made through
            // launchBillingFlow on this client; enablePendingPurchases lets pending purchases
            // arrive, and the PURCHASED filter below leaves them for a later onResume query.
            billingClient2 =
                BillingClient.newBuilder(this).enablePendingPurchases()
                    .setListener { billingResult, purchases ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            // A result may carry several purchases; each one is handled on its
                            // own.
                            for (purchase in purchases) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                                    // Only purchases not yet acknowledged are processed, which
                                    // keeps an already-handled purchase from being credited twice
                                    // when it comes back in a later query.
                                    if (!purchase.isAcknowledged) {
                                        verifyPurchases2(purchase)
                                    }
                                }

                            }
                        }
                    }.build()
            // The connect call returns at once; product details are fetched only in its setup
            // callback, so prices appear after setup succeeds.
            connectToGooglePlayBilling()
            chay = true
            // The jump feature is stored at users/<uid>/tinhnang/jump with a boolean-like field
            // buy; a missing document and buy false both lead to wiring the purchase handler.
            db.collection("users").document(user!!.uid)
                .collection("tinhnang")
                .document("jump").get().addOnCompleteListener {
                    // it.result is the DocumentSnapshot; exists() separates a never-created
                    // document from one that is present.
                    if (it.result.exists()) {
                        // The value is turned into a string and parsed, so a missing field reads
                        // as "null" and counts as false, and only the text true (any case) counts
                        // as owned.
                        if (it.result["buy"].toString().toBoolean()) {
                            buyjump.visibility = View.INVISIBLE
                            damuajump.visibility = View.VISIBLE
                        } else {
                            // Clicks read the balance fresh on each press rather than using any
                            // value cached at screen load.
                            buyjump.setOnClickListener {
                                db.collection("users").document(user!!.uid).get()
                                    .addOnCompleteListener {
                                        // The balance must be strictly above the 3000 cost: 3500
                                        // passes and leaves 500 after the decrement, while exactly
                                        // 3000 fails and shows the not-enough toast.
                                        if (it.result["timedurantions"].toString().toLong() > 3000L) {
                                            // FieldValue.increment applies the subtraction on the
                                            // server, so it combines with other increments to the
                                            // same field instead of overwriting them.
                                            db.collection("users").document(user!!.uid)
                                                .update(
                                                    "timedurantions",
                                                    FieldValue.increment(-3000L)
                                                ).addOnCompleteListener {
                                                    // The buy flag is written only from the decrement's
                                                    // completion callback, which makes the deduction
                                                    // always come before the flag.
                                                    val update = hashMapOf(
                                                        "buy" to true,
                                                    )
                                                    // set replaces the whole jump document with just buy
                                                    // = true.
                                                    db.collection("users")
                                                        .document(user!!.uid)
                                                        .collection("tinhnang")
                                                        .document("jump").set(update)
                                                        .addOnCompleteListener {
                                                            Toast.makeText(
                                                                this,
                                                                "Mua thành công!!",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            // This path uses GONE while the not-yet-created path
                                                            // uses INVISIBLE; GONE lets the layout reclaim the
                                                            // button's space.
                                                            buyjump.visibility = View.GONE
                                                            damuajump.visibility = View.VISIBLE
                                                        }
                                                }
                                        } else {
                                            Toast.makeText(
                                                this,
                                                "Số lượt câu không đủ để mua!!",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                            }
                        }
                    } else {
                        // Same purchase flow as the branch above, reached when the jump document
                        // does not exist yet; the set call below creates it.
                        buyjump.setOnClickListener {
                            db.collection("users").document(user!!.uid).get()
                                .addOnCompleteListener {
                                    // Same strictly-greater check as above, against a cost of
                                    // 3000.
                                    if (it.result["timedurantions"].toString().toLong() > 3000L) {
                                        db.collection("users").document(user!!.uid)
                                            .update("timedurantions", FieldValue.increment(-3000L))
                                            .addOnCompleteListener {
                                                val update = hashMapOf(
                                                    "buy" to true,
                                                )
                                                db.collection("users")
                                                    .document(user!!.uid)
                                                    .collection("tinhnang")
                                                    .document("jump").set(update)
                                                    .addOnCompleteListener {
                                                        Toast.makeText(
                                                            this,
                                                            "Mua thành công!!",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        buyjump.visibility = View.INVISIBLE
                                                        damuajump.visibility = View.VISIBLE
                                                    }
                                            }
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Số lượt câu không đủ để mua!!",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                        }
                    }
                }
            // The tinhnangloc feature follows the same pattern as jump but costs 20000 from
            // timedurantions.
            db.collection("users").document(user!!.uid)
                .collection("tinhnang")
                .document("tinhnangloc").get().addOnCompleteListener {
                    if (it.result.exists()) {
                        // Same parse rule as for jump: only a buy value whose text is true marks
                        // the feature owned.
                        if (it.result["buy"].toString().toBoolean()) {
                            buyloc.visibility = View.INVISIBLE
                            damualoc.visibility = View.VISIBLE
                        } else {
                            buyloc.setOnClickListener {
                                db.collection("users").document(user!!.uid).get()
                                    .addOnCompleteListener {
                                        // Needs a balance above 20000: 25000 passes and leaves
                                        // 5000 after the decrement, while 20000 itself is refused.
                                        if (it.result["timedurantions"].toString().toLong() > 20000L) {
                                            db.collection("users").document(user!!.uid)
                                                .update(
                                                    "timedurantions",
                                                    FieldValue.increment(-20000L)
                                                ).addOnCompleteListener {
                                                    val update = hashMapOf(
                                                        "buy" to true,
                                                    )
                                                    db.collection("users")
                                                        .document(user!!.uid)
                                                        .collection("tinhnang")
                                                        .document("tinhnangloc").set(update)
                                                        .addOnCompleteListener {
                                                            Toast.makeText(
                                                                this,
                                                                "Mua thành công!!",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            // Same control swap as the jump path, using GONE for
                                                            // the buy button.
                                                            buyloc.visibility = View.GONE
                                                            damualoc.visibility = View.VISIBLE
                                                        }
                                                }
                                        } else {
                                            Toast.makeText(
                                                this,
                                                "Số lượt câu không đủ để mua!!",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                            }
                        }
                    } else {
                        // Path for a missing tinhnangloc document; the set call creates it with
                        // buy = true after the 20000 deduction.
                        buyloc.setOnClickListener {
                            db.collection("users").document(user!!.uid).get()
                                .addOnCompleteListener {
                                    // Same 20000 threshold and strict comparison as the
                                    // existing-document path.
                                    if (it.result["timedurantions"].toString().toLong() > 20000L) {
                                        db.collection("users").document(user!!.uid)
                                            .update("timedurantions", FieldValue.increment(-20000L))
                                            .addOnCompleteListener {
                                                val update = hashMapOf(
                                                    "buy" to true,
                                                )
                                                db.collection("users")
                                                    .document(user!!.uid)
                                                    .collection("tinhnang")
                                                    .document("tinhnangloc").set(update)
                                                    .addOnCompleteListener {
                                                        Toast.makeText(
                                                            this,
                                                            "Mua thành công!!",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        buyloc.visibility = View.INVISIBLE
                                                        damualoc.visibility = View.VISIBLE
                                                    }
                                            }
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Số lượt câu không đủ để mua!!",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                        }
                    }
                }
            // The tbc feature repeats the same read, check and purchase flow with a cost of 3000,
            // stored at tinhnang/tbc.
            db.collection("users").document(user!!.uid)
                .collection("tinhnang")
                .document("tbc").get().addOnCompleteListener {
                    if (it.result.exists()) {
                        if (it.result["buy"].toString().toBoolean()) {
                            buytb.visibility = View.INVISIBLE
                            damuatb.visibility = View.VISIBLE
                        } else {
                            buytb.setOnClickListener {
                                db.collection("users").document(user!!.uid).get()
                                    .addOnCompleteListener {
                                        // A balance of 3001 is enough and leaves 1 after the
                                        // decrement; 3000 is not.
                                        if (it.result["timedurantions"].toString().toLong() > 3000L) {
                                            db.collection("users").document(user!!.uid)
                                                .update(
                                                    "timedurantions",
                                                    FieldValue.increment(-3000L)
                                                ).addOnCompleteListener {
                                                    val update = hashMapOf(
                                                        "buy" to true,
                                                    )
                                                    db.collection("users")
                                                        .document(user!!.uid)
                                                        .collection("tinhnang")
                                                        .document("tbc").set(update)
                                                        .addOnCompleteListener {
                                                            Toast.makeText(
                                                                this,
                                                                "Mua thành công!!",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            // Unlike jump and tinhnangloc, both tbc paths hide
                                                            // the buy button with INVISIBLE, keeping its layout
                                                            // space.
                                                            buytb.visibility = View.INVISIBLE
                                                            damuatb.visibility = View.VISIBLE
                                                        }
                                                }
                                        } else {
                                            Toast.makeText(
                                                this,
                                                "Số lượt câu không đủ để mua!!",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                            }
                        }
                    } else {
                        // Path for a missing tbc document; set creates it.
                        buytb.setOnClickListener {
                            db.collection("users").document(user!!.uid).get()
                                .addOnCompleteListener {
                                    if (it.result["timedurantions"].toString().toLong() > 3000L) {
                                        db.collection("users").document(user!!.uid)
                                            .update("timedurantions", FieldValue.increment(-3000L))
                                            .addOnCompleteListener {
                                                val update = hashMapOf(
                                                    "buy" to true,
                                                )
                                                db.collection("users")
                                                    .document(user!!.uid)
                                                    .collection("tinhnang")
                                                    .document("tbc").set(update)
                                                    .addOnCompleteListener {
                                                        Toast.makeText(
                                                            this,
                                                            "Mua thành công!!",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        buytb.visibility = View.INVISIBLE
                                                        damuatb.visibility = View.VISIBLE
                                                    }
                                            }
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Số lượt câu không đủ để mua!!",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                        }
                    }
                }
            // Reads the ad-removal record written by the ads1 branch of verifyPurchases2; a
            // missing document gives a null isads, which parses as false and leaves the card
            // visible.
            db.collection("users").document(user!!.uid)
                .collection("removeads").document("thu1").get()
                .addOnCompleteListener {
                    if (it.result["isads"].toString().toBoolean()) {
                        // Hides the whole offer card, not only the ads button, once ad removal is
                        // recorded.
                        damuaqc.visibility = View.GONE
                    }
                }


            // Runs right after the reads and billing connection are issued, not when they finish,
            // so the overlay drops before the results arrive; getProductDetails4 hides it again
            // after its prices load. A NullPointerException earlier in the block skips these lines
            // and leaves the overlay up.
            loadingshop.visibility = View.INVISIBLE
            loadingpro.visibility = View.INVISIBLE

        } catch (e: NullPointerException) {

        }
    }

    /**
     * Asks the billing client for the current in-app purchases each time the screen returns to the
     * foreground, so a purchase whose listener callback was missed is still credited.
     */
    override fun onResume() {
        super.onResume()
        try {
            // Queries INAPP purchases only; the result callback applies the same PURCHASED and
            // not-acknowledged filter as the client listener before handing each purchase to
            // verifyPurchases2.
            billingClient2.queryPurchasesAsync(BillingClient.ProductType.INAPP,
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<Purchase>
                    ) {
                        // On any non-OK response the list is ignored and nothing is retried until
                        // the next onResume.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in purchases) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                                    if (!purchase.isAcknowledged) {
                                        verifyPurchases2(purchase)
                                    }
                                }

                            }
                        }
                    }
                })
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Starts the billing service connection, and on a successful setup loads the details for all
     * four products.
     */
    fun connectToGooglePlayBilling() {
        try {
            billingClient2.startConnection(object : BillingClientStateListener {
                // On disconnect the method calls itself, so the connection is restarted straight
                // away with no delay or retry limit.
                override fun onBillingServiceDisconnected() {
                    connectToGooglePlayBilling()
                }

                // This setup callback is the only trigger for getProductDetails to
                // getProductDetails4; without an OK result no prices load and the buy buttons stay
                // as laid out.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The four queries are started one after another without waiting, so their
                        // callbacks may finish in any order.
                        getProductDetails()
                        getProductDetails2()
                        getProductDetails3()
                        getProductDetails4()
                    }
                }
            })
        } catch (e: NullPointerException) {

        }

    }

    /**
     * Consumes a completed purchase and then delivers its goods. The branch is chosen by the first
     * SKU: get10k, get50k and get100k add 10000, 50000 and 100000 to timedurantions. ads1 fetches
     * a timestamp and writes the ad-removal record. Any other SKU only hides the overlay. Goods
     * are delivered only after consumeAsync reports OK.
     */
    fun verifyPurchases2(purchase: Purchase?) {
        // The overlay covers the screen from here until the matching Firestore or network callback
        // hides it; if consumption does not return OK, no branch hides it.
        loadingshop.visibility = View.VISIBLE
        loadingpro.visibility = View.VISIBLE
        // purchase is dereferenced with !!, so a null argument throws here, outside the try below.
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase!!.purchaseToken)
                .build()
        try {
            // Consuming the purchase comes first, so the goods are granted only once the store has
            // accepted the consumption.
            billingClient2.consumeAsync(
                consumeParams
            ) { p0, p1 ->
                if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only the first entry of skus is checked; every product in this shop is
                    // bought as a single SKU.
                    if (purchase.skus[0] == "get10k") {
                        // Credits 10000 with an atomic server-side increment; the overlay and the
                        // success toast wait for the write to succeed.
                        db.collection("users").document(user!!.uid)
                            .update("timedurantions", FieldValue.increment(10000L))
                            .addOnSuccessListener {
                                loadingshop.visibility = View.INVISIBLE
                                loadingpro.visibility = View.INVISIBLE
                                Toast.makeText(
                                    this@Shop,
                                    resources.getString(R.string.thanhcong),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                    } else if (purchase.skus[0] == "get50k") {
                        // Credits 50000 the same way as the get10k branch.
                        db.collection("users").document(user!!.uid)
                            .update("timedurantions", FieldValue.increment(50000L))
                            .addOnSuccessListener {
                                loadingshop.visibility = View.INVISIBLE
                                loadingpro.visibility = View.INVISIBLE
                                Toast.makeText(
                                    this@Shop,
                                    resources.getString(R.string.thanhcong),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                    } else if (purchase.skus[0] == "get100k") {
                        // Credits 100000 the same way as the get10k branch.
                        db.collection("users").document(user!!.uid)
                            .update("timedurantions", FieldValue.increment(100000L))
                            .addOnSuccessListener {
                                loadingshop.visibility = View.INVISIBLE
                                loadingpro.visibility = View.INVISIBLE
                                Toast.makeText(
                                    this@Shop,
                                    resources.getString(R.string.thanhcong),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                    } else if (purchase.skus[0] == "ads1") {
                        // The ads1 branch needs a server timestamp, so it makes a Volley GET
                        // before writing the ad-removal record.
                        val queue = Volley.newRequestQueue(this@Shop)
                        // The endpoint comes from the JVM system property fishingpt.stamp2,
                        // falling back to the default given here when the property is not set.
                        val url =
                            System.getProperty("fishingpt.stamp2", "https://functions.example/stamp2")
                        // Volley delivers both the success and the error listener on the main
                        // thread, so they can touch views directly.
                        val stringRequest =
                                StringRequest(
                                    Method.GET, url,
                                    Response.Listener { response ->
                                        val obj = JSONObject(response)
                                        // The response must be a JSON object with a numeric
                                        // timestamp field. timeconlai stores that value plus
                                        // 864000000: a timestamp of 1000000000 stores 1864000000.
                                        // isads true is what onCreate checks to hide the offer
                                        // card.
                                        val data = hashMapOf(
                                            "timeconlai" to obj.getLong("timestamp") + 864000000,
                                            "isads" to true,
                                        )
                                        // set replaces the whole thu1 document, so an earlier
                                        // timeconlai is overwritten rather than extended.
                                        db.collection("users").document(user!!.uid)
                                            .collection("removeads").document("thu1").set(data)
                                            .addOnSuccessListener {
                                                // Once the write succeeds, the ads button hides, the
                                                // overlay drops, and a toast announces the restart
                                                // before it happens.
                                                ads.visibility = View.INVISIBLE
                                                loadingshop.visibility = View.INVISIBLE
                                                loadingpro.visibility = View.INVISIBLE
                                                Toast.makeText(
                                                    this@Shop,
                                                    "Mua thành công, Ứng dụng sẽ khởi động sau vài giây",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                // After 5000 ms the timer thread closes every
                                                // activity in this task and starts FlashActivity
                                                // from the application context, restarting the app
                                                // flow so the new isads value is read.
                                                Timer().schedule(
                                                    object :
                                                        TimerTask() {
                                                        override fun run() {
                                                            finishAffinity()
                                                            startActivity(
                                                                Intent(
                                                                    applicationContext,
                                                                    FlashActivity::class.java
                                                                )
                                                            )
                                                        }
                                                    }, 5000
                                                )
                                            }
                                    },
                                    Response.ErrorListener {
                                        // A failed request only hides the overlay; no ad-removal
                                        // record is written and no message is shown.
                                        loadingshop.visibility = View.INVISIBLE
                                        loadingpro.visibility = View.INVISIBLE
                                    })
                        // Add the request to the RequestQueue.
                        queue.add(stringRequest)


                    } else {
                        // Any SKU not listed above is consumed with no goods granted.
                        loadingshop.visibility = View.INVISIBLE
                        loadingpro.visibility = View.INVISIBLE
                    }

                }
            }
        } catch (e: NullPointerException) {
        }


    }

    /**
     * Queries the store for the get10k product, then puts its localized price on get10k and makes
     * the button launch the purchase flow.
     */
    fun getProductDetails() {
        // A fresh list holding just the one SKU, so the result is expected to hold exactly one
        // SkuDetails.
        val skuList: MutableList<String> = ArrayList()
        skuList.clear()
        skuList.add("get10k")
        // INAPP type matches the product type queried in onResume.
        val queryProductDetailsParams2 =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        try {
            billingClient2.querySkuDetailsAsync(
                queryProductDetailsParams2
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Takes the first entry as the details for get10k, since only that SKU was
                    // requested.
                    val productDetails = skuDetailsList!![0]
                    // UI changes are posted through runOnUiThread so they run on the main thread
                    // whatever thread delivers the callback.
                    activity.runOnUiThread {
                        get10k.text = productDetails.price
                        // Each click launches a new billing flow with the same SkuDetails; the
                        // result reaches the purchases listener set up in onCreate, not this
                        // method.
                        get10k.setOnClickListener {
                            billingClient2
                                .launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder()
                                        .setSkuDetails(productDetails)
                                        .build()

                                )
                        }
                        // The button is made visible only after its price and handler are set, so
                        // it is never shown without a working click.
                        get10k.visibility = View.VISIBLE
                    }
                } else {
                    // Any non-OK response shows a dialog whose button closes the shop; with four
                    // separate queries, a failing connection can show up to four dialogs.
                    MaterialAlertDialogBuilder(this@Shop)
                        .setMessage(resources.getString(R.string.disconec))
                        .setPositiveButton(
                            resources.getString(R.string.Close)
                        ) { dialog, which ->
                            finish()
                        }
                        .show()
                }
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Same query and wiring as getProductDetails, for the get50k product and button.
     */
    fun getProductDetails2() {
        val skuList: MutableList<String> = ArrayList()
        skuList.clear()
        skuList.add("get50k")
        val queryProductDetailsParams2 =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        try {
            billingClient2.querySkuDetailsAsync(
                queryProductDetailsParams2
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // First entry of the single-SKU result, the get50k details.
                    val productDetails = skuDetailsList!![0]
                    activity.runOnUiThread {
                        get50k.text = productDetails.price
                        get50k.setOnClickListener {
                            billingClient2
                                .launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder()
                                        .setSkuDetails(productDetails)
                                        .build()

                                )
                        }
                        get50k.visibility = View.VISIBLE
                    }
                } else {
                    MaterialAlertDialogBuilder(this@Shop)
                        .setMessage(resources.getString(R.string.disconec))
                        .setPositiveButton(
                            resources.getString(R.string.Close)
                        ) { dialog, which ->
                            finish()
                        }
                        .show()
                }
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Same query and wiring as getProductDetails, for the get100k product and button.
     */
    fun getProductDetails3() {
        val skuList: MutableList<String> = ArrayList()
        skuList.clear()
        skuList.add("get100k")
        val queryProductDetailsParams2 =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        try {
            billingClient2.querySkuDetailsAsync(
                queryProductDetailsParams2
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // First entry of the single-SKU result, the get100k details.
                    val productDetails = skuDetailsList!![0]
                    activity.runOnUiThread {
                        get100k.text = productDetails.price
                        get100k.setOnClickListener {
                            billingClient2
                                .launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder()
                                        .setSkuDetails(productDetails)
                                        .build()

                                )
                        }
                        get100k.visibility = View.VISIBLE
                    }
                } else {
                    MaterialAlertDialogBuilder(this@Shop)
                        .setMessage(resources.getString(R.string.disconec))
                        .setPositiveButton(
                            resources.getString(R.string.Close)
                        ) { dialog, which ->
                            finish()
                        }
                        .show()
                }
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Same query and wiring for the ads1 product, and it also hides the loading overlay about a
     * second after the ads button appears.
     */
    fun getProductDetails4() {
        val skuList: MutableList<String> = ArrayList()
        skuList.clear()
        skuList.add("ads1")
        val queryProductDetailsParams2 =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        try {
            billingClient2.querySkuDetailsAsync(
                queryProductDetailsParams2
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // First entry of the single-SKU result, the ads1 details.
                    val productDetails = skuDetailsList!![0]
                    activity.runOnUiThread {
                        ads.text = productDetails.price
                        ads.setOnClickListener {
                            billingClient2
                                .launchBillingFlow(
                                    activity, BillingFlowParams.newBuilder()
                                        .setSkuDetails(productDetails)
                                        .build()

                                )
                        }
                        // The ads button becomes visible here; verifyPurchases2 hides it again
                        // after an ads1 purchase is recorded.
                        ads.visibility = View.VISIBLE
                        // Created inside runOnUiThread, so this Handler is bound to the main
                        // looper and its posts run on the main thread.
                        var handler = Handler()
                        // Timer runs its task on its own background thread, so the view changes
                        // are handed to the main-thread handler instead of made directly.
                        Timer().schedule(
                            object
                                : TimerTask() {
                                override fun run() {
                                    handler.post {
                                        // GONE here follows the INVISIBLE set at the end of
                                        // onCreate; either way the overlay stops covering the
                                        // shop.
                                        loadingshop.visibility = View.GONE
                                        loadingpro.visibility = View.GONE
                                    }
                                }
                            }, 1050
                        )
                    }
                } else {
                    MaterialAlertDialogBuilder(this@Shop)
                        .setMessage(resources.getString(R.string.disconec))
                        .setPositiveButton(
                            resources.getString(R.string.Close)
                        ) { dialog, which ->
                            finish()
                        }
                        .show()
                }
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Each window focus change is forwarded with this activity and the new focus state to
     * FullScreenHelper.setFullScreenOnWindowFocusChanged.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus)
    }
}
