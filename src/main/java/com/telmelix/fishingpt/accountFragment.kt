/*
 * Shows the signed-in Firebase user's account screen: avatar, display name, uid, and a live value
 * read from Firestore at users/{uid}. onCreateView caches the current user, binds the views, wires
 * the click handlers and registers the snapshot listener. onDestroyView removes that listener, so
 * the two calls pair up once per view lifecycle. The buttons sign out and restart at
 * FlashActivity, open trade with the uid, copy the uid through setClipboard, or open
 * MainActivity.discordlink.
 */
package com.telmelix.fishingpt

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class accountFragment : Fragment() {
    val db = Firebase.firestore
    lateinit var luotcau : AppCompatTextView
    lateinit var name : AppCompatTextView
    lateinit var tradebtn : AppCompatTextView
    lateinit var imageacc : AppCompatImageView
    lateinit var logoutacc : CardView
    lateinit var idmm : AppCompatTextView

    lateinit var pp : LinearLayoutCompat
    lateinit var gc : LinearLayoutCompat
    lateinit var tac : LinearLayoutCompat
    lateinit var copy : AppCompatImageView
    /**
     * Set from Firebase.auth.currentUser in onCreateView; the click handlers read it later, so
     * they rely on that assignment having run.
     */
    lateinit var user: FirebaseUser
    /**
     * Assigned in onCreateView and removed in onDestroyView, so onDestroyView depends on
     * onCreateView having registered it first.
     */
    lateinit var registration: ListenerRegistration
    /**
     * Builds a separate fragment with an empty arguments bundle; mainAdapter calls the constructor
     * directly instead.
     */
    fun newInstance(): accountFragment {
        val args = Bundle()
        val fragment = accountFragment()
        fragment.arguments = args
        return fragment
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if nobody is signed in, so this screen may only be shown after sign-in.
        user = Firebase.auth.currentUser!!
        val myview = inflater.inflate(R.layout.accountfragment,container,false)
        imageacc = myview.findViewById(R.id.imageacc)
        name = myview.findViewById(R.id.name)
        logoutacc = myview.findViewById(R.id.logoutacc)

        pp = myview.findViewById(R.id.pp)
        tac = myview.findViewById(R.id.tac)
        gc = myview.findViewById(R.id.gc)
        luotcau = myview.findViewById(R.id.luotcau)
        idmm= myview.findViewById(R.id.idmm)
        copy= myview.findViewById(R.id.copy)
        idmm.setText(user.uid)
        logoutacc.setOnClickListener{
            // Signing out comes first, so the activity started below sees no current user.
            Firebase.auth.signOut()
            // finishAffinity finishes the hosting activity and those below it in the task with the
            // same affinity, so Back cannot return to this screen.
            activity?.finishAffinity()
            startActivity(Intent(activity,FlashActivity::class.java))
        }
        val documentRef = db.collection("users").document(
            user.uid
        )
        // The listener refires each time users/{uid} changes, keeping luotcau in step with the
        // stored "timedurantions" value. If the field is absent, the text becomes "null"; an error
        // (no snapshot) leaves the text as it was. The listener is removed with the view.
        registration = documentRef.addSnapshotListener { snapshot, e ->
            if (snapshot != null) luotcau.text = "${snapshot.get("timedurantions")}"
        }
        activity?.apply {
            // Glide is bound to the application context rather than the fragment, so the image
            // load is not tied to this fragment's lifecycle.
            Glide.with(applicationContext).load(this@accountFragment.user.photoUrl).into(imageacc)
        }
        name.text = user.displayName

        tradebtn = myview.findViewById(R.id.tradebtn)
        tradebtn.setOnClickListener {
            val intent = Intent(context,trade::class.java)
            // Hands the uid to trade under the extra key "myid".
            intent.putExtra("myid",user.uid)
            startActivity(intent)
        }

        copy.setOnClickListener {
            activity?.apply {
                 // Passes the application context, so copying and the toast do not depend on the
                 // fragment's own context.
                 setClipboard(applicationContext,this@accountFragment.user.uid)
            }
        }

        tac.setOnClickListener {

        }
        pp.setOnClickListener {

        }
        // The group chat link that MainActivity fetched; nothing to open while it is still "".
        gc.setOnClickListener {
            if (MainActivity.discordlink != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.discordlink)))
            }
        }
        return myview
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the Firestore updates once the view is gone, so the listener no longer writes to
        // the old luotcau view.
        registration.remove()
    }
    /**
     * Puts text on the system clipboard and shows a long toast; below API 11 it uses the older
     * android.text.ClipboardManager setter, otherwise a plain-text ClipData labelled "Copied ID".
     */
    fun setClipboard(context: Context, text: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard: android.text.ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            clipboard.text = text
            Toast.makeText(context,"Sao chép Thành Công",Toast.LENGTH_LONG).show()
        } else {
            val clipboard: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied ID", text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context,"Sao chép Thành Công",Toast.LENGTH_LONG).show()
        }
    }
}
