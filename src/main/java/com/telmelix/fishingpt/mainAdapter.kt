/*
 * Supplies the main pager's pages by position; the page count is the totaltabs value passed in.
 */
package com.telmelix.fishingpt

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class mainAdapter (fm: FragmentManager, val totaltabs: Int) :
    FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
        return totaltabs
    }

    /**
     * Position 0 gives home, 1 gives account and 2 gives thongbaoFragment; any other position
     * falls back to home, and each call creates a new fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                homeFragment()
            }
            1 -> {
                accountFragment()
            }
            2 -> {
                thongbaoFragment()
            }
            else -> {
                return homeFragment()
            }
        }
    }
}
