/*
 * Prints a text dump of each screen instead of asserting. start() walks through the screens in a
 * fixed order: the launcher, MainActivity, each tab, the shop and trade. show() prints a title,
 * writes the view tree through dump(), reports the latest toast and then clears the toasts. The
 * dump indents each level of the view tree and shows only visible views that have an id or are a
 * known widget kind.
 */
package com.telmelix.fishingpt

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import timeserver.Stamp2Server

/**
 * Starts the app the way a user does, under Robolectric: the launcher intent, the splash countdown, then
 * the main screen and its tabs, the shop and the trade screen, printing what each shows.
 * Run on purpose (README): `mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun start() {
        println("Time server replacement at " + Stamp2Server.start())
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is resolved from the package's launch intent rather than named; !!
        // stops the run if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The unchecked cast is needed because the class comes from a name string; setup() takes
        // the activity through create, start and resume.
        val flash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out Activity>, launch).setup().get()
        show("Launcher: ${flash.javaClass.simpleName}", flash.window.decorView)
        // Five seconds of looper clock covers the splash countdown, which FlashActivityTest checks
        // starts nothing at 4 s and starts MainActivity at 5 s.
        idleFor(5)
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(MainActivity::class.java)).setup().get()
        // The wait ends when the ads card leaves its loading text or when any toast appears, so a
        // failed time check also ends it.
        idleUntil { main.findViewById<TextView>(R.id.text104).text != "Đang tải..." || ShadowToast.shownToastCount() > 0 }
        show("MainActivity (the tab bar; pages below)", main.window.decorView)
        // Listed in page order, because index is used to pick the fragment whose view is dumped.
        val tabs = listOf(R.id.tab1 to "home", R.id.tab2 to "account", R.id.tab3 to "ads")
        for ((index, tab) in tabs.withIndex()) {
            main.findViewById<View>(tab.first).performClick()
            // A condition that is always true makes idleUntil run the looper once and return.
            idleUntil { true }
            show("Tab ${tab.second} (icons: ${main.tabIcons()})", main.supportFragmentManager.fragments[index].requireView())
        }
        main.findViewById<View>(R.id.gotoshop).performClick()
        val shop = Robolectric.buildActivity(Shop::class.java, nextStarted(Shop::class.java)).setup().get()
        idleFor(2)
        show("Shop", shop.window.decorView)
        main.findViewById<View>(R.id.tradebtn).performClick()
        val trade = Robolectric.buildActivity(trade::class.java, nextStarted(trade::class.java)).setup().get()
        idleUntil { true }
        show("Trade", trade.window.decorView)
    }

    /**
     * Names each tab icon by the resource entry its drawable was created from, as Robolectric's
     * drawable shadow records it.
     */
    private fun MainActivity.tabIcons() = listOf(tab1icon, tab2icon, tab3icon).joinToString {
        org.robolectric.Shadows.shadowOf(it.drawable).createdFromResId.let { id -> resources.getResourceEntryName(id) }
    }

    private fun show(title: String, root: View) {
        println("\n=== $title ===")
        dump(root, 0)
        ShadowToast.getTextOfLatestToast()?.let { println("(toast: $it)") }
        // Resetting after each screen keeps a toast from being printed again under the next title.
        ShadowToast.reset()
    }

    private fun dump(view: View, depth: Int) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up, and runCatching turns an id with no resource entry into
        // null.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // Order matters: EditText is a TextView and CompoundButton is a Button, so they must be
        // matched before Button and TextView.
        val what = when (view) {
            is EditText -> "input \"${view.text}\""
            is CompoundButton -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
            is Button -> "[${view.text}]" + if (view.isEnabled) "" else " (disabled)"
            is TextView -> "\"${view.text}\""
            is ImageView -> "image"
            is CardView -> "card #%06X".format(view.cardBackgroundColor.defaultColor and 0xFFFFFF)
            else -> null
        }
        // A view with neither an id nor a known kind prints nothing, but its children are still
        // walked one indent deeper.
        if (id != null || what != null) println("  ".repeat(depth) + listOfNotNull(id?.let { "#$it" }, what).joinToString(" "))
        // ViewPager children are not walked; start() dumps each page from its own fragment
        // instead.
        if (view is ViewGroup && view !is ViewPager) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
