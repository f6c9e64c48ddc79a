/*
 * Shows country names in a RecyclerView and narrows them by search text. The constructor's list is
 * kept in wholeList; filterItem builds a new countryList of name matches from it, setWholeList
 * restores it, and both then refresh every row. A tapped row passes its country from the current
 * list to the listener.
 */
package com.ixvavik.android.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.R
import com.ixvavik.android.model.CountryModel

class LocationSearchAdapter(
    var countryList: ArrayList<CountryModel>,
    val context: Context,
    private val itemClickListener: OnClickListener
) :
    RecyclerView.Adapter<LocationSearchAdapter.ViewHolder>() {
    /**
     * Refers to the same list object as the constructor's list, so later reassigning countryList
     * does not change it.
     */
    private val wholeList: ArrayList<CountryModel> = countryList
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.location_search_list_item, parent,
                false))
    }

    override fun getItemCount(): Int {
        return countryList.size
    }
    interface OnClickListener {
        fun onClick(country: CountryModel)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvLocationSearchItem.text = countryList[position].name
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLocationSearchItem: TextView
        init {
            tvLocationSearchItem = itemView.findViewById(R.id.tvLocationSearchItem)
            itemView.setOnClickListener {
                // Reads countryList, so after filtering, the tapped country comes from the
                // filtered list.
                itemClickListener.onClick(countryList[adapterPosition])
            }
        }
    }
    fun filterItem(newText: String) {
        val list = ArrayList<CountryModel>()
        wholeList.forEach { currentCountry ->
            if (currentCountry.name.contains(newText, true)) {
                list.add(currentCountry)
            }
        }
        countryList = list
        notifyDataSetChanged()
    }
    fun setWholeList() {
        countryList = wholeList
        notifyDataSetChanged()
    }
}
