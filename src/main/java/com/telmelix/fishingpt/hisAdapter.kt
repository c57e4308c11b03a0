/*
 * Shows a list of history records as itemhistory rows in a RecyclerView. onCreateViewHolder
 * inflates a row, and each holder looks up its three text views once. onBindViewHolder then fills
 * those views from listItem at the given position. The item count follows listItem.size, so the
 * caller must notify the adapter after it changes the list.
 */
package com.telmelix.fishingpt

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class hisAdapter(var context: Context, var listItem: ArrayList<history>) : RecyclerView.Adapter<hisAdapter.hisViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): hisViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.itemhistory,parent,false)
        return hisViewHolder(view)
    }

    override fun onBindViewHolder(holder: hisViewHolder, position: Int) {
        holder.idaccs.text = listItem[position].id
        holder.moneytime.text = listItem[position].money
        // The value from toDate() is shown through its default toString, with no custom format.
        holder.timea.text = listItem[position].time.toDate().toString()
    }

    override fun getItemCount(): Int {
        return listItem.size
    }
    class hisViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var idaccs: AppCompatTextView
        lateinit var moneytime: AppCompatTextView
        lateinit var timea: AppCompatTextView
        /**
         * The views are looked up once per holder, so each bind only sets text.
         */
        init {
            idaccs = itemView.findViewById(R.id.idaccs)
            moneytime = itemView.findViewById(R.id.moneytime)
            timea = itemView.findViewById(R.id.timea)
        }
    }
}
