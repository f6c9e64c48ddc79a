/*
 * Shows the radio stations of a list in a RecyclerView, one inflated row per entry, each showing
 * the station name and an image loaded by Glide. Binding a row also sets a click handler that
 * passes that row's station to the caller's listener.
 */
package com.ixvavik.android.ui.adapters.stations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ixvavik.android.R
import com.ixvavik.android.model.RadioStationModel

class HomeStationsListAdapter(
    private val radioList: ArrayList<RadioStationModel>,
    val context: Context,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<HomeStationsListAdapter.ViewHolder>() {


    /**
     * Built on first use and shared by every row; the same drawable shows while loading and on
     * failure.
     */
    private val requestOptions by lazy {
        RequestOptions()
            .placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
            .error(R.drawable.ic_rock)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRadioStationName = itemView.findViewById<TextView>(R.id.tvRadioStationName)
        val ivRadioStationImg = itemView.findViewById<ImageView>(R.id.ivRadioStationImg)

        /**
         * Rows are reused, so setting the handler on each bind replaces the previous one and keeps
         * clicks tied to the station now shown.
         */
        fun bind(
            radioStationModel: RadioStationModel,
            listener: OnItemClickListener
        ) {
            itemView.apply {
                setOnClickListener {
                    listener.onItemClick(radioStationModel)
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = layoutInflater.inflate(R.layout.home_station_list_item, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return radioList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(radioList[position], listener)
        holder.tvRadioStationName.text = radioList[position].name
        // Loading into a recycled image view replaces that view's earlier Glide request.
        Glide.with(context)
            .load(radioList[position].image)
            .apply(requestOptions)
            .into(holder.ivRadioStationImg)
    }



    interface OnItemClickListener {
        fun onItemClick(radioStationModel: RadioStationModel)
    }

}
