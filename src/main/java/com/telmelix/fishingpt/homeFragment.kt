/*
 * Home tab that shows the installed version name, opens an external download page in a browser,
 * and launches the Shop activity.
 */
package com.telmelix.fishingpt

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

class homeFragment : Fragment() {
    lateinit var version: AppCompatTextView
    lateinit var start: CardView
    lateinit var gotoshop: CardView
    lateinit var download: CardView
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
        val myview = inflater.inflate(R.layout.homefragment,container,false)
        version = myview.findViewById(R.id.version)
        gotoshop = myview.findViewById(R.id.gotoshop)
        download = myview.findViewById(R.id.download)
        val packageManager = requireContext().packageManager
        val packageName = requireContext().packageName
        // Flags 0 ask only for basic package info about the app's own package, which is enough to
        // read versionName.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName
        download.setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/download-fishing-pt"))
            startActivity(browserIntent)
        }
        gotoshop.setOnClickListener {
            startActivity(Intent(context,Shop::class.java))
        }
        // For example, a versionName of 1.2 gives "Fishing PT version 1.2".
        version.text = "Fishing PT version $versionName"

        return myview
    }
}
