/*
 * Fills one search_list_item row for a podcast: the name text, a fixed microphone drawable loaded
 * through Glide, and a tap on the inner LinearLayout that reports the podcast to the listener.
 */
package com.ixvavik.android.ui.adapters.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixvavik.android.R
import com.ixvavik.android.model.PodcastModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class SearchListPodcastViewHolder(inflater: LayoutInflater, parent: ViewGroup)
    : RecyclerView.ViewHolder(inflater.inflate(R.layout.search_list_item,
    parent, false)) {

    /**
     * The views are looked up once per holder and kept nullable, so bind skips any view the layout
     * lacks.
     */
    private var ivSearchItem: ImageView? = itemView.findViewById (R.id.ivSearchItem)
    private var tvSearchItemName: TextView? = itemView.findViewById (R.id.tvSearchItemName)
    private var llytSearchList: LinearLayout? = itemView.findViewById (R.id.llytSearchList)

    fun bind(podcastModel: PodcastModel, podcastListener: SearchListAdapter.OnPodcastItemClickListener) {

        tvSearchItemName?.text = podcastModel.name
        // The image never comes from podcastModel, so every podcast row shows the same drawable.
        ivSearchItem?.let { Glide.with(itemView.context).load(R.drawable.microphone).into(it) }
        llytSearchList?.onClick { podcastListener.onPodcastClick(podcastModel) }
    }
}
