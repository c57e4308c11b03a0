/*
 * Shows five reward cards whose open or locked state comes from per-user unlock times in
 * Firestore, and pays a fixed 100 into the user's timedurantions counter after a rewarded ad
 * completes. When the view is built it reads the ads document, seeding it if it is absent, and
 * then listens to it. Each snapshot fetches the current time from a server endpoint with Volley
 * and redraws every card as either tappable or locked with its unlock hour and minute. Tapping an
 * open card stores the card number in indexads and loads a Unity rewarded ad; a completed showing
 * calls addCoins, which writes a new unlock time 18 minutes past server time and increments the
 * counter, and that write fires the listener again so the card redraws as locked. A MAX rewarded
 * ad is also created and kept loaded with exponential backoff, and its reward callback goes
 * through the same addCoins path.
 */
package com.telmelix.fishingpt

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.safedk.android.utils.Logger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONObject

/**
 * Implements the MAX rewarded-ad listener and the Unity Ads initialization listener, so those SDK
 * callbacks arrive on this fragment instance and share its indexads and view fields.
 */
class thongbaoFragment : Fragment(), MaxRewardedAdListener, IUnityAdsInitializationListener {

    /**
     * The five reward cards; indexads values 1 to 5 map to ads100 through ads104 in order, and
     * each card's unlock time sits in the ads document field of the same number, ad100 through
     * ad104.
     */
    lateinit var ads100 : CardView
    lateinit var ads101 : CardView
    lateinit var ads102 : CardView
    lateinit var ads103 : CardView
    lateinit var ads104 : CardView
    lateinit var gotoauto : CardView
    lateinit var texttb : AppCompatTextView
    /**
     * Caption for each card: an availability string while open, or the unlock hour and minute
     * while locked.
     */
    lateinit var text100 : AppCompatTextView
    lateinit var text101 : AppCompatTextView
    lateinit var text102 : AppCompatTextView
    lateinit var text103 : AppCompatTextView
    lateinit var text104 : AppCompatTextView
    /**
     * Alternative panels: onCreateView hides qc and shows qc2 when any listed package is
     * installed, otherwise both keep their layout visibility.
     */
    lateinit var qc : LinearLayoutCompat
    lateinit var qc2 : LinearLayoutCompat
    /**
     * Counts consecutive MAX load failures to size the retry delay; a successful load resets it to
     * 0.
     */
    private var retryAttempt = 0.0
    private lateinit var rewardedAd: MaxRewardedAd
    /**
     * Read once when the fragment is constructed; the !! throws a NullPointerException if no user
     * is signed in at that moment, so this fragment must only be created after sign-in.
     */
    var user = Firebase.auth.currentUser!!
    val db = Firebase.firestore
    /**
     * Which card the pending Unity ad pays for: 1 to 5 set by a card tap, 0 meaning no card; the
     * Unity completion handler clears it back to 0 after paying.
     */
    var indexads = 0
    lateinit var queue: RequestQueue
    /**
     * Firestore snapshot listener on docRef; it is kept so onDestroyView can detach it.
     */
    var registration: ListenerRegistration? = null
    /**
     * Returns a new accountFragment carrying an empty arguments Bundle; it reads and changes none
     * of this fragment's state.
     */
    fun newInstance(): accountFragment {
        val args = Bundle()
        val fragment = accountFragment()
        fragment.setArguments(args)
        return fragment
    }
    /**
     * Property initializers run in declaration order, so db and user above are already set when
     * this path is built; it points at the per-user document holding the five unlock times in
     * milliseconds.
     */
    val docRef = db.collection("users").document(user.uid).collection("ads20").document("ads")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onCreateView so addCoins and every snapshot handler share
        // one queue for the fragment's whole life; onDestroy stops it.
        queue = Volley.newRequestQueue(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the Firestore listener together with the views it redraws; onCreateView
        // attaches a new one the next time the view is built.
        registration?.remove()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shared queue so no further Volley requests are dispatched for this fragment.
        queue.stop()
    }

    override fun onResume() {
        super.onResume()
    }
    /**
     * Pays a reward for the card numbered index: it asks the time endpoint for the current server
     * time, locks that card by storing an unlock time 18 minutes later, then adds rewardAmount to
     * the user's counter. If the time request fails, nothing is written.
     */
    fun addCoins(rewardAmount : Long, index : Int){
        // The endpoint can be replaced through the fishingpt.stamp2 system property; the response
        // must be a JSON object with a numeric timestamp field, otherwise JSONObject or getLong
        // throws inside the response callback.
        val url = System.getProperty("fishingpt.stamp2", "https://timestamp.example/stamp2")
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                val serverTime = JSONObject(response).getLong("timestamp")
                // Index 1 to 4 select ad100 to ad103; any other value, including 0 and 5, falls to
                // else and writes ad104. Example: a server time of 1,000,000 stores 1,000,000 +
                // 1,080,000 = 2,080,000.
                when(index){
                    1 ->{
                        docRef.update("ad100", serverTime + 18 * 60 * 1000)
                    }
                    2 ->{
                        docRef.update("ad101", serverTime + 18 * 60 * 1000)
                    }
                    3 ->{
                        docRef.update("ad102", serverTime + 18 * 60 * 1000)
                    }
                    4 ->{
                        docRef.update("ad103", serverTime + 18 * 60 * 1000)
                    }
                    else ->{
                        docRef.update("ad104", serverTime + 18 * 60 * 1000)
                    }
                }
                // FieldValue.increment adds on the server side, so two rewards arriving close
                // together are summed rather than one overwriting the other; update fails if the
                // user document does not exist.
                db.collection("users").document(user.uid).update("timedurantions", FieldValue.increment(rewardAmount))
                    .addOnCompleteListener {
                        // The toast is shown on completion whether the increment succeeded or
                        // failed.
                        Toast.makeText(context,"+${rewardAmount}",Toast.LENGTH_LONG).show()
                    }
            },
            {
                // On a network or server error the user gets a connection-error toast and no field
                // is changed.
                Toast.makeText(requireContext(),"Không kết nối được tới máy chủ, Hãy đổi mạng wifi",Toast.LENGTH_LONG).show()
            })
        // Volley delivers both callbacks on the main thread, so the toasts and Firestore calls
        // above run there.
        queue.add(stringRequest)
    }
    /**
     * Builds the screen and starts the whole flow: ad SDK setup, view lookup, panel choice, notice
     * text, the ads document listener, the store button and an initial Unity ad.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The mediation provider is set before initializeSdk is called; the completion callback is
        // empty, so nothing in this fragment waits for AppLovin initialization.
        AppLovinSdk.getInstance( context ).mediationProvider = "max"
        AppLovinSdk.getInstance( context ).initializeSdk { configuration: AppLovinSdkConfiguration ->

        }
        val v = inflater.inflate(R.layout.thongbao, container, false)
        // The lateinit fields are assigned here and used by every later callback, so each id must
        // exist in R.layout.thongbao or findViewById returns null and the assignment throws.
        ads100 = v.findViewById((R.id.ads100))
        ads101 = v.findViewById((R.id.ads101))
        ads102 = v.findViewById((R.id.ads102))
        ads103 = v.findViewById((R.id.ads103))
        ads104 = v.findViewById((R.id.ads104))
        texttb = v.findViewById((R.id.texttb))
        text100 = v.findViewById((R.id.text100))
        text101 = v.findViewById((R.id.text101))
        text102 = v.findViewById((R.id.text102))
        text103 = v.findViewById((R.id.text103))
        text104 = v.findViewById((R.id.text104))
        qc = v.findViewById((R.id.qc))
        qc2 = v.findViewById((R.id.qc2))
        gotoauto = v.findViewById((R.id.gotoauto))
        // Swap the ad panel when a known auto-clicker app is installed
        val packages: List<ApplicationInfo> = requireActivity().packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA)
        // The loop has no break and checks every installed package; one match is enough to switch
        // panels. On Android 11 and later the list holds only packages visible to this app under
        // package-visibility rules.
        for (applicationInfo in packages) {
            if (applicationInfo.packageName == "com.truedevelopersstudio.automatictap.autoclicker"||
                applicationInfo.packageName == "uit.quocnguyen.autoclicker"||
                applicationInfo.packageName == "com.karta.tools.autoclickerfree"||
                applicationInfo.packageName == "com.jake.touchmacro.pro"||
                applicationInfo.packageName == "com.inscode.autoclicker"||
                applicationInfo.packageName == "com.rise.automatic.autoclicker.clicker"||
                applicationInfo.packageName == "com.falcon.autoclicker"||
                applicationInfo.packageName == "com.ksxkq.autoclick"||
                applicationInfo.packageName == "com.autoclicker.autotap.clicker"||
                applicationInfo.packageName == "com.arlosoft.macrodroid")
            {
                qc2.visibility = View.VISIBLE
                qc.visibility = View.GONE
            }
        }
        // Runs independently of the ads flow; a failed read leaves texttb unchanged, and a missing
        // thongbao field is shown as the text null.
        db.collection("discordlink").document("Linkdiscord").get().addOnCompleteListener{
            if (!it.isSuccessful) return@addOnCompleteListener
            val doc = it.result
            texttb.text = "${doc.get("thongbao")}"
        }
        // Reads the ads document once to choose between attaching the listener at once and seeding
        // the document first; a failed read returns early and leaves every card in its layout
        // state.
        docRef.get().addOnCompleteListener { it ->
            if (!it.isSuccessful) return@addOnCompleteListener
            val doc = it.result
            if (doc.exists() == true){
                // Fires once right away with the current data and again on each change, including
                // the unlock-time write addCoins makes after a reward.
                registration = docRef.addSnapshotListener{ snapshot, _ ->
                    if (snapshot == null) return@addSnapshotListener
                    // Every snapshot fetches a fresh server time, so availability is judged by the
                    // server clock rather than the device clock.
                    val url = System.getProperty("fishingpt.stamp2", "https://timestamp.example/stamp2")
                    val stringRequest = StringRequest(
                        Request.Method.GET, url,
                        { response ->
                            val serverTime = JSONObject(response).getLong("timestamp")
                            // A card is open when its stored unlock time is earlier than server
                            // time; an equal value counts as locked. A missing field renders as
                            // the text null, which toLong rejects with a NumberFormatException.
                            if ("${snapshot.get("ad100")}".toLong() < serverTime){
                                text100.text = requireActivity().resources.getString(R.string.a100)
                                ads100.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                // Tapping an open card whitens it, blocks further taps, records
                                // card 1 in indexads and loads a Unity ad; the reward is paid only
                                // when that ad reports completion.
                                ads100.setOnClickListener {
                                    ads100.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                                    ads100.setClickable(false)
                                    ads100.setFocusable(false)
                                    indexads = 1
                                    DisplayRewardedAd()
                                    // Created inside the click handler, so it is bound to the main
                                    // looper; the Timer runs on its own thread and must post back
                                    // here before touching the card.
                                    val handler = Handler()
                                    // After 3320 ms the card gets its open color back and accepts
                                    // taps again.
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            handler.post {
                                                ads100.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                                ads100.setClickable(true)
                                                ads100.setFocusable(true)

                                            }
                                        }
                                    }, 3320)
                                }
                            }
                            else{
                                // Locked branch: the unlock time is shown in device local time
                                // using Date's hour and minute getters; minutes are not
                                // zero-padded, so 9:05 reads 9H:5.
                                val openTime = Calendar.getInstance()
                                openTime.timeInMillis = "${snapshot.get("ad100")}".toLong()
                                text100.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" +openTime.time.minutes
                                ads100.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
                                // Tapping a locked card only repeats the unlock time in a toast;
                                // indexads is left unchanged.
                                ads100.setOnClickListener {
                                    Toast.makeText(requireContext(),requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" +openTime.time.minutes,Toast.LENGTH_LONG).show()
                                }
                            }
                            // Same open or locked rule for the second card; its tap sets indexads
                            // to 2, which addCoins maps to ad101.
                            if ("${snapshot.get("ad101")}".toLong() < serverTime){
                                text101.text = requireActivity().resources.getString(R.string.a100)
                                ads101.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                ads101.setOnClickListener {
                                    ads101.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                                    ads101.setClickable(false)
                                    ads101.setFocusable(false)
                                    indexads = 2
                                    DisplayRewardedAd()
                                    val handler = Handler()
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            handler.post {
                                                ads101.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                                ads101.setClickable(true)
                                                ads101.setFocusable(true)

                                            }
                                        }
                                    }, 3320)
                                }
                            }
                            else{
                                val openTime = Calendar.getInstance()
                                openTime.timeInMillis = "${snapshot.get("ad101")}".toLong()
                                text101.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" +openTime.time.minutes
                                ads101.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
                                ads101.setOnClickListener {
                                    Toast.makeText(requireContext(),requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" +openTime.time.minutes,Toast.LENGTH_LONG).show()
                                }
                            }
                            // Third card; its tap sets indexads to 3, which addCoins maps to
                            // ad102.
                            if ("${snapshot.get("ad102")}".toLong() < serverTime){
                                text102.text =  requireActivity().resources.getString(R.string.a100)
                                ads102.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                ads102.setOnClickListener {
                                    ads102.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                                    ads102.setClickable(false)
                                    ads102.setFocusable(false)
                                    indexads = 3
                                    DisplayRewardedAd()
                                    val handler = Handler()
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            handler.post {
                                                ads102.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                                ads102.setClickable(true)
                                                ads102.setFocusable(true)

                                            }
                                        }
                                    }, 3320)
                                }
                            }
                            else{

                                val openTime = Calendar.getInstance()
                                openTime.timeInMillis = "${snapshot.get("ad102")}".toLong()
                                text102.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" +openTime.time.minutes
                                ads102.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
                                ads102.setOnClickListener {
                                    Toast.makeText(requireContext(),requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" +openTime.time.minutes,Toast.LENGTH_LONG).show()
                                }
                            }
                            // Fourth card; its tap sets indexads to 4, which addCoins maps to
                            // ad103.
                            if ("${snapshot.get("ad103")}".toLong() < serverTime){
                                text103.text =  requireActivity().resources.getString(R.string.a100)
                                ads103.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                ads103.setOnClickListener {
                                    ads103.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                                    ads103.setClickable(false)
                                    ads103.setFocusable(false)
                                    indexads = 4
                                    DisplayRewardedAd()
                                    val handler = Handler()
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            handler.post {
                                                ads103.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                                ads103.setClickable(true)
                                                ads103.setFocusable(true)

                                            }
                                        }
                                    }, 3320)
                                }
                            }
                            else{
                                val openTime = Calendar.getInstance()
                                openTime.timeInMillis = "${snapshot.get("ad103")}".toLong()
                                text103.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" +openTime.time.minutes
                                ads103.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
                                ads103.setOnClickListener {
                                    Toast.makeText(requireContext(),requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" +openTime.time.minutes,Toast.LENGTH_LONG).show()

                                }
                            }
                            // Fifth card; its tap sets indexads to 5, which reaches the else
                            // branch of addCoins and writes ad104.
                            if ("${snapshot.get("ad104")}".toLong() < serverTime){
                                text104.text = requireActivity().resources.getString(R.string.a100)
                                ads104.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                ads104.setOnClickListener {
                                    ads104.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                                    ads104.setClickable(false)
                                    ads104.setFocusable(false)
                                    indexads = 5
                                    DisplayRewardedAd()
                                    val handler = Handler()
                                    Timer().schedule(object : TimerTask() {
                                        override fun run() {
                                            handler.post {
                                                ads104.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.a5))
                                                ads104.setClickable(true)
                                                ads104.setFocusable(true)
                                            }
                                        }
                                    }, 3320)
                                }
                            }
                            else{
                                val openTime = Calendar.getInstance()
                                openTime.timeInMillis = "${snapshot.get("ad104")}".toLong()
                                text104.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" +openTime.time.minutes
                                ads104.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
                                ads104.setOnClickListener {
                                    Toast.makeText(requireContext(),requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" +openTime.time.minutes,Toast.LENGTH_LONG).show()
                                }
                            }

                        },
                        {
                            // When the time request fails the cards keep their previous state, and
                            // a Unity ad is still loaded and shown with whatever indexads
                            // currently holds.
                            DisplayRewardedAd()
                            Toast.makeText(requireContext(),"Không kết nối được tới máy chủ, Hãy đổi mạng wifi",Toast.LENGTH_LONG).show()
                        })
                    // One request per snapshot; several quick snapshots each queue their own
                    // request, and every response redraws all five cards.
                    queue.add(stringRequest)
                }
            }
            else{
                // Seed unlock times for a first visit; values this small are below any current
                // millisecond server time, so all five cards come up open on the first snapshot.
                val adTimes = hashMapOf(
                    "ad100" to 1,
                    "ad101" to 1,
                    "ad102" to 2,
                    "ad103" to 3,
                    "ad104" to 4
                )
                // set replaces the whole document with these five fields; the listener is attached
                // in the completion callback whether the write succeeded or failed.
                db.collection("users").document(user.uid).collection("ads20").document("ads").set(adTimes).addOnCompleteListener{
                    // Same per-snapshot redraw as the branch above; when the seed write succeeded,
                    // the first snapshot already carries the seeded fields.
                    registration = docRef.addSnapshotListener{ snapshot, _ ->
                        if (snapshot == null) return@addSnapshotListener
                        val url = System.getProperty("fishingpt.stamp2", "https://timestamp.example/stamp2")
                        val stringRequest = StringRequest(
                            Request.Method.GET, url,
                            { response ->
                                val serverTime = JSONObject(response).getLong("timestamp")
                                // Card 1, decided and wired exactly as in the branch that found an
                                // existing document.
                                if ("${snapshot.get("ad100")}".toLong() < serverTime) {
                                    text100.text = requireActivity().resources.getString(R.string.a100)
                                    ads100.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.a5
                                        )
                                    )
                                    ads100.setOnClickListener {
                                        ads100.setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.white
                                            )
                                        )
                                        ads100.setClickable(false)
                                        ads100.setFocusable(false)
                                        indexads = 1
                                        DisplayRewardedAd()
                                        val handler = Handler()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                handler.post {
                                                    ads100.setCardBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireContext(),
                                                            R.color.a5
                                                        )
                                                    )
                                                    ads100.setClickable(true)
                                                    ads100.setFocusable(true)

                                                }
                                            }
                                        }, 3320)
                                    }
                                } else {
                                    val openTime = Calendar.getInstance()
                                    openTime.timeInMillis = "${snapshot.get("ad100")}".toLong()
                                    text100.text = requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" + openTime.time.minutes
                                    ads100.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.black
                                        )
                                    )
                                    ads100.setOnClickListener {
                                        Toast.makeText(
                                            requireContext(),
                                            requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" + openTime.time.minutes,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                // Card 2; its tap sets indexads to 2.
                                if ("${snapshot.get("ad101")}".toLong() < serverTime) {
                                    text101.text = requireActivity().resources.getString(R.string.a100)
                                    ads101.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.a5
                                        )
                                    )
                                    ads101.setOnClickListener {
                                        ads101.setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.white
                                            )
                                        )
                                        ads101.setClickable(false)
                                        ads101.setFocusable(false)
                                        indexads = 2
                                        DisplayRewardedAd()
                                        val handler = Handler()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                handler.post {
                                                    ads101.setCardBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireContext(),
                                                            R.color.a5
                                                        )
                                                    )
                                                    ads101.setClickable(true)
                                                    ads101.setFocusable(true)

                                                }
                                            }
                                        }, 3320)
                                    }
                                } else {
                                    val openTime = Calendar.getInstance()
                                    openTime.timeInMillis = "${snapshot.get("ad101")}".toLong()
                                    text101.text = requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" + openTime.time.minutes
                                    ads101.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.black
                                        )
                                    )
                                    ads101.setOnClickListener {
                                        Toast.makeText(
                                            requireContext(),
                                            requireActivity().resources.getString(R.string.timeads)
                                                    + openTime.time.hours
                                                    + "H-" + openTime.time.minutes,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                // Card 3; its tap sets indexads to 3.
                                if ("${snapshot.get("ad102")}".toLong() < serverTime) {
                                    text102.text = requireActivity().resources.getString(R.string.a100)
                                    ads102.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.a5
                                        )
                                    )
                                    ads102.setOnClickListener {
                                        ads102.setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.white
                                            )
                                        )
                                        ads102.setClickable(false)
                                        ads102.setFocusable(false)
                                        indexads = 3
                                        DisplayRewardedAd()

                                        val handler = Handler()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                handler.post {
                                                    ads102.setCardBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireContext(),
                                                            R.color.a5
                                                        )
                                                    )
                                                    ads102.setClickable(true)
                                                    ads102.setFocusable(true)

                                                }
                                            }
                                        }, 3320)
                                    }
                                } else {
                                    val openTime = Calendar.getInstance()
                                    openTime.timeInMillis = "${snapshot.get("ad102")}".toLong()
                                    text102.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" + openTime.time.minutes
                                    ads102.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.black
                                        )
                                    )
                                    ads102.setOnClickListener {
                                        Toast.makeText(
                                            requireContext(),
                                            requireActivity().resources.getString(R.string.timeads)
                                                    + openTime.time.hours
                                                    + "H-" + openTime.time.minutes,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                // Card 4; its tap sets indexads to 4.
                                if ("${snapshot.get("ad103")}".toLong() < serverTime) {
                                    text103.text = requireActivity().resources.getString(R.string.a100)
                                    ads103.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.a5
                                        )
                                    )
                                    ads103.setOnClickListener {
                                        ads103.setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.white
                                            )
                                        )
                                        ads103.setClickable(false)
                                        ads103.setFocusable(false)
                                        indexads = 4
                                        DisplayRewardedAd()

                                        val handler = Handler()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                handler.post {
                                                    ads103.setCardBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireContext(),
                                                            R.color.a5
                                                        )
                                                    )
                                                    ads103.setClickable(true)
                                                    ads103.setFocusable(true)

                                                }
                                            }
                                        }, 3320)
                                    }
                                } else {
                                    val openTime = Calendar.getInstance()
                                    openTime.timeInMillis = "${snapshot.get("ad103")}".toLong()
                                    text103.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" + openTime.time.minutes
                                    ads103.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.black
                                        )
                                    )
                                    ads103.setOnClickListener {
                                        Toast.makeText(
                                            requireContext(),
                                            requireActivity().resources.getString(R.string.timeads)
                                                    + openTime.time.hours
                                                    + "H-" + openTime.time.minutes,
                                            Toast.LENGTH_LONG
                                        ).show()

                                    }
                                }
                                // Card 5; its tap sets indexads to 5.
                                if ("${snapshot.get("ad104")}".toLong() < serverTime) {
                                    text104.text = requireActivity().resources.getString(R.string.a100)
                                    ads104.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.a5
                                        )
                                    )
                                    ads104.setOnClickListener {
                                        ads104.setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.white
                                            )
                                        )
                                        ads104.setClickable(false)
                                        ads104.setFocusable(false)
                                        indexads = 5
                                        DisplayRewardedAd()
                                        val handler = Handler()
                                        Timer().schedule(object : TimerTask() {
                                            override fun run() {
                                                handler.post {
                                                    ads104.setCardBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireContext(),
                                                            R.color.a5
                                                        )
                                                    )
                                                    ads104.setClickable(true)
                                                    ads104.setFocusable(true)
                                                }
                                            }
                                        }, 3320)
                                    }
                                } else {
                                    val openTime = Calendar.getInstance()
                                    openTime.timeInMillis = "${snapshot.get("ad104")}".toLong()
                                    text104.text = " "+requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H:" + openTime.time.minutes
                                    ads104.setCardBackgroundColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.black
                                        )
                                    )
                                    ads104.setOnClickListener {
                                        Toast.makeText(
                                            requireContext(),
                                            requireActivity().resources.getString(R.string.timeads) + openTime.time.hours + "H-" + openTime.time.minutes,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }

                            },
                            {
                                // Unlike the branch for an existing document, a failed time
                                // request here only shows the toast and loads no ad.
                                Toast.makeText(
                                    requireContext(),
                                    "Không kết nối được tới máy chủ, Hãy đổi mạng wifi",
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                        queue.add(stringRequest)
                    }
                }
            }
        }
        // Opens a store listing through an ACTION_VIEW intent; if no installed app handles it,
        // startActivity throws ActivityNotFoundException.
        gotoauto.setOnClickListener {
            startActivityWithLog(this@thongbaoFragment,
                Intent(
                "android.intent.action.VIEW",
                Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.example.app"
                )
            )
            )
        }
        // unityGameID and testMode are property initializers, so they are already set here even
        // though they are declared further down; this fragment receives the initialization result.
        UnityAds.initialize(requireContext(), unityGameID, testMode, this)
        // Prepares the MAX rewarded ad; the listener callbacks below keep it loaded.
        createRewardedAd()
        // Loads and shows a Unity ad as soon as the view is built; on a fresh fragment indexads is
        // 0, so completing this ad pays nothing through the Unity path.
        DisplayRewardedAd()
        return v
    }
    /**
     * Gets the MAX rewarded ad for this unit ID tied to the host activity, registers this fragment
     * as its listener, and starts the first load, which is why requireActivity must succeed here.
     */
    fun createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance("YOUR_MAX_AD_UNIT_ID", requireActivity() )
        rewardedAd.setListener(this)
        rewardedAd.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        // Resets the backoff so the next failure starts again at a 2-second wait.
        retryAttempt = 0.0
    }

    override fun onAdHidden(ad: MaxAd) {
        // Requests the next ad as soon as the shown one is closed, so one is ready for the next
        // showing.
        rewardedAd.loadAd()
    }

    /**
     * Retries with exponential backoff capped at 64 seconds: attempt 1 waits 2 s, attempt 3 waits
     * 8 s, attempt 6 and later wait 2^6 = 64 s.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        retryAttempt++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())
        // Handler() with no argument binds to the calling thread's looper, so the retry runs on
        // that thread.
        Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // A failed display leaves no usable ad, so a new one is requested.
        rewardedAd.loadAd()
    }

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onRewardedVideoStarted(ad: MaxAd) {}

    override fun onRewardedVideoCompleted(ad: MaxAd) {}

    /**
     * Pays through the same addCoins path as the Unity completion, using the card in indexads,
     * which is not cleared here; the amount is always 100, and reward.amount is only printed.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        println("Rewarded user: " + reward.amount + " " + reward.label);
        addCoins(100,indexads)
    }

    /**
     * Passed to UnityAds.initialize in onCreateView; adUnitId is the placement used by every load
     * and show call below.
     */
    private val unityGameID = "YOUR_UNITY_GAME_ID"
    private val adUnitId = "YOUR_UNITY_PLACEMENT_ID"
    /**
     * Empty: no step in this fragment waits for Unity initialization to finish.
     */
    override fun onInitializationComplete() {
    }
    private var testMode = false // Set to true to get test ads.
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
        // Initialization failure is only logged; the calls to DisplayRewardedAd still go ahead.
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [$error] $message")
    }
    /**
     * Starts a Unity load for the placement; showing happens in loadListener once the load
     * succeeds, so each call leads to at most one showing.
     */
    fun DisplayRewardedAd() {
        UnityAds.load(adUnitId, loadListener)
    }

    /**
     * Chains load into show: a successful load shows the ad at once on the host activity with
     * default options and reports to showListener.
     */
    private val loadListener: IUnityAdsLoadListener = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            UnityAds.show(requireActivity(), adUnitId, UnityAdsShowOptions(), showListener)
        }

        // A failed load is only logged; indexads keeps its value, so a later completed ad pays for
        // that same card.
        override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for $placementId with error: [$error] $message")
        }
    }

    /**
     * Receives the outcome of each showing; only completion triggers a payout.
     */
    private val showListener: IUnityAdsShowListener = object : IUnityAdsShowListener {
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
            Log.e("UnityAdsExample", "Unity Ads failed to show ad for $placementId with error: [$error] $message")
        }

        override fun onUnityAdsShowStart(placementId: String) {
            Log.v("UnityAdsExample", "onUnityAdsShowStart: $placementId")
        }

        override fun onUnityAdsShowClick(placementId: String) {
            Log.v("UnityAdsExample", "onUnityAdsShowClick: $placementId")
        }

        override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
            // A skipped showing fails the check below and leaves indexads set, so a later
            // completed ad pays for the same card.
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: $placementId")
            // Only an ad that a card's tap chose rewards, and once.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED && indexads != 0){
                addCoins(100,indexads)
                // addCoins already received the index as an argument, so clearing it here does not
                // affect the pending write and stops a second completion event from paying again.
                indexads = 0
            }
        }
    }

    /**
     * Static helper so the store intent can be started from the click lambda with a log line
     * written first.
     */
    companion object {
        @JvmStatic
        fun startActivityWithLog(fragment: thongbaoFragment, intent: Intent?) {
            // The log line is written before the null check, so a null intent is logged and then
            // ignored without starting anything.
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/telmelix/fishingpt/thongbaoFragment;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            fragment.startActivity(intent)
        }
    }
}
