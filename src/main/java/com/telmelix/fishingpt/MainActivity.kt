/*
 * Hosts the app's three-page main screen: a ViewPager fed by mainAdapter and a row of three tab
 * views whose icons mark the current page. The page can change by swiping, which reaches
 * onPageSelected, or by tapping a tab, whose handler sets currentItem and applies the same icon
 * state itself, so both paths must be kept in step when icons change. On creation it also starts
 * an asynchronous Firestore read that fills the shared discordlink field, and it wires a sign-out
 * button that restarts the launch flow in FlashActivity. Each focus gain reapplies full-screen
 * mode through FullScreenHelper.
 */
package com.telmelix.fishingpt

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {
    private lateinit var out: AppCompatImageView

    private lateinit var tab1: LinearLayoutCompat
    private lateinit var tab2: LinearLayoutCompat
    private lateinit var tab3: LinearLayoutCompat
    lateinit var tab1icon: AppCompatImageView
    lateinit var tab2icon: AppCompatImageView
    lateinit var tab3icon: AppCompatImageView
    private lateinit var viewPager: ViewPager
    var user = Firebase.auth.currentUser

    /**
     * Firestore handle taken when the activity is constructed; in this class it is used only for
     * the link read in onCreate.
     */
    val db = Firebase.firestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tab1 = findViewById(R.id.tab1)
        tab2 = findViewById(R.id.tab2)
        tab3 = findViewById(R.id.tab3)
        tab1icon = findViewById(R.id.tab1icon)
        tab2icon = findViewById(R.id.tab2icon)
        tab3icon = findViewById(R.id.tab3icon)

        out = findViewById(R.id.out)

        // signOut clears currentUser, so FlashActivity, started after finishAffinity closes this
        // task's activities, signs in anonymously again instead of reusing the old account.
        out.setOnClickListener {
            Firebase.auth.signOut()
            finishAffinity()
            startActivity(Intent(this, FlashActivity::class.java))
        }

        // There is no failure listener, so until this read succeeds, or if it fails, discordlink
        // keeps its previous value.
        db.collection("discordlink").document("Linkdiscord")
            .get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    // The string template turns a missing url field into the text "null", not an
                    // empty value.
                    discordlink = "${document.get("url")}"
                }
            }

        viewPager = findViewById(R.id.viewpagermain)
        // The page listener and the tab handlers below work with positions 0, 1 and 2.
        val adapter = mainAdapter(supportFragmentManager, 3)

        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // With three pages, a limit of 3 keeps every page attached: from page 0, pages 1 and 2 are
        // both within reach, so none is dropped as the user moves between them.
        viewPager.offscreenPageLimit = 3

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The selected position gets its alternate drawable (home2, account2, thongbao2) and
            // the other two their plain ones (ic_home, ic_account, noti); for example, swiping to
            // 1 leaves ic_home, account2 and noti.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        tab2icon.setImageResource(R.drawable.ic_account)
                        // Every branch applies the same a5 tint to all three icons, so colour
                        // never marks the selection; only the drawable swap does.
                        tab1icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab2icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab3icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )

                        tab1icon.setImageResource(R.drawable.home2)
                        tab3icon.setImageResource(R.drawable.noti)
                    }
                    1 -> {
                        tab1icon.setImageResource(R.drawable.ic_home)
                        tab2icon.setImageResource(R.drawable.account2)
                        tab1icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab2icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab3icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )

                        tab3icon.setImageResource(R.drawable.noti)
                    }
                    else -> {
                        tab2icon.setImageResource(R.drawable.ic_account)
                        tab1icon.setImageResource(R.drawable.ic_home)

                        tab1icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab2icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )
                        tab3icon.setColorFilter(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.a5
                            )
                        )

                        tab3icon.setImageResource(R.drawable.thongbao2)
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        // Mirrors branch 0 of onPageSelected; a change to either must be made in both.
        tab1.setOnClickListener {
            viewPager.currentItem = 0
            tab1icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab2icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab3icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))

            tab1icon.setImageResource(R.drawable.home2)
            tab2icon.setImageResource(R.drawable.ic_account)
            tab3icon.setImageResource(R.drawable.noti)
        }
        // Mirrors branch 1 of onPageSelected.
        tab2.setOnClickListener {
            viewPager.currentItem = 1
            tab1icon.setImageResource(R.drawable.ic_home)
            tab2icon.setImageResource(R.drawable.account2)

            tab1icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab2icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab3icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))

            tab3icon.setImageResource(R.drawable.noti)
        }
        // Mirrors the else branch of onPageSelected, for page 2.
        tab3.setOnClickListener {
            viewPager.currentItem = 2
            tab2icon.setImageResource(R.drawable.ic_account)
            tab1icon.setImageResource(R.drawable.ic_home)

            tab1icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab2icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))
            tab3icon.setColorFilter(ContextCompat.getColor(applicationContext, R.color.a5))

            tab3icon.setImageResource(R.drawable.thongbao2)
        }
    }
    /**
     * Runs on every focus change; the helper acts only when hasFocus is true.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus)
    }
    companion object{
        /**
         * Shared by all instances and readable without one; it is written only by the read in
         * onCreate.
         */
        var discordlink = ""
    }

}
