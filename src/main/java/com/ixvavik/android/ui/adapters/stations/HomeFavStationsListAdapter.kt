/*
 * Shows a capped list of radio stations in a RecyclerView, each row from one item layout with the
 * station name and image. Each bind sets a click handler that passes that row's RadioStationModel
 * to the listener. It picks the name colour from the adapter's type value, and it loads the image
 * through Glide using one set of request options shared by the adapter.
 */
package com.ixvavik.android.ui.adapters.stations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ixvavik.android.R
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.util.AppSettings

class HomeFavStationsListAdapter(
    val radioList: ArrayList<RadioStationModel>,
    val context: Context,
    val type: Int,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<HomeFavStationsListAdapter.ViewHolder>() {


    /**
     * Built once, on first use in onBindViewHolder, and reused for every row; the same drawable
     * serves as placeholder and error image, and images are centre-cropped.
     */
    private val requestOptions by lazy {
        RequestOptions()
            .placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
            .error(R.drawable.ic_rock)
    }

    val appSettings = AppSettings()


    /**
     * Only the numbers matter to onBindViewHolder: FAV and POPULAR share 1, RECENT and FEATURED
     * share 2, so entries with the same number style rows identically.
     */
    enum class itemType(val type: Int) {
        FAV(1),
        RECENT(2),
        FEATURED(2),
        POPULAR(1)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFavRadioStationName = itemView.findViewById<TextView>(R.id.tvFavRadioStationName)
        val ivFavRadioStationImg = itemView.findViewById<ImageView>(R.id.ivFavRadioStationImg)

        /**
         * The click lambda captures the model given here, so a recycled view reports the station
         * it currently shows.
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
        val view = layoutInflater.inflate(R.layout.home_station_fav_rec_most_item, parent, false)
        return ViewHolder(view)
    }


    /**
     * Gives the smaller of the list size and the configured maximum; with 12 stations and a
     * maximum of 10 the list shows 10, and the rest are never bound.
     */
    override fun getItemCount(): Int {
        return if (radioList.size <= appSettings.maxStationListsLength) radioList.size else
            appSettings.maxStationListsLength
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(radioList[position], listener)

        // text colour depends on the list type (1 = navy, 2 = white)
        when (type) {
            itemType.FAV.type -> {
                holder.tvFavRadioStationName.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.navy
                    )
                )
            }
            // Value 2 also covers FEATURED; a type other than 1 or 2 matches no branch and leaves
            // the text colour unchanged.
            itemType.RECENT.type -> {
                holder.tvFavRadioStationName.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white100
                    )
                )
            }
        }

        holder.tvFavRadioStationName.text = radioList[position].name

        // Glide shows the placeholder in the image view until this row's image has loaded, and the
        // error drawable if the load fails.
        Glide.with(context)
            .load(radioList[position].image)
            .apply(requestOptions)
            .into(holder.ivFavRadioStationImg)
    }



    interface OnItemClickListener {
        fun onItemClick(radioStationModel: RadioStationModel)
    }

}
