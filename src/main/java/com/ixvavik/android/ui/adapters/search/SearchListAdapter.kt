/*
 * Displays a mixed list of search results in a RecyclerView, choosing a row layout per item:
 * PodcastModel entries get the podcast holder and all other entries get the station holder.
 * getItemViewType classifies each position, onCreateViewHolder builds the holder for that type,
 * and onBindViewHolder casts the item back to its model, fills the holder and routes taps to the
 * matching listener.
 */
package com.ixvavik.android.ui.adapters.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.RadioStationModel

class SearchListAdapter(private val list: ArrayList<Any?> = ArrayList(),
                        private val stationListener: OnStationItemClickListener,
                        private val podcastListener: OnPodcastItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var STATION = 0
    private val PODCAST = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return  if (viewType == STATION) {
            val inflater = LayoutInflater.from(parent.context)
            SearchListStationViewHolder(inflater, parent)
        } else if (viewType == PODCAST) {
            val inflater = LayoutInflater.from(parent.context)
            SearchListPodcastViewHolder(inflater, parent)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            SearchListStationViewHolder(inflater, parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Anything that is not a PodcastModel, null included, is typed STATION and later cast to
        // RadioStationModel.
        return if (list[position] is PodcastModel) PODCAST else STATION
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // itemViewType is the value getItemViewType returned when this holder was created, so it
        // picks the cast that matches the holder.
        when (holder.itemViewType) {

            STATION -> {
                (holder as SearchListStationViewHolder).bind(list[position] as RadioStationModel, stationListener)
                // The lambda reads list[position] when tapped, using the position captured at bind
                // time.
                holder.itemView.setOnClickListener { stationListener.onStationClick(list[position] as RadioStationModel) }
            }
            PODCAST -> {
                (holder as SearchListPodcastViewHolder).bind(list[position] as PodcastModel, podcastListener)
                holder.itemView.setOnClickListener { podcastListener.onPodcastClick(list[position] as PodcastModel) }
            }
        }
    }

    interface OnStationItemClickListener {
        fun onStationClick(item: RadioStationModel)
    }

    interface OnPodcastItemClickListener {
        fun onPodcastClick(item: PodcastModel)
    }
}
