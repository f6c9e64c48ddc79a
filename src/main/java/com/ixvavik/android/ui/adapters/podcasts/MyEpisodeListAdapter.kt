/*
 * Shows a list of episodes in a RecyclerView, one home_podcast_list_item row each.
 * onCreateViewHolder inflates a row, and ViewHolder looks up its views once. onBindViewHolder then
 * fills them from the episode at that position: it reformats the date through formatDate and loads
 * the image through Glide with shared request options. It also wires taps and long presses to the
 * OnItemClickListener passed in.
 */
package com.ixvavik.android.ui.adapters.podcasts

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
import com.ixvavik.android.model.EpisodeModel

import java.text.ParseException
import java.text.SimpleDateFormat

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

/**
 * Rows are read from episodeList by position on every bind, so a change to the list needs a
 * matching notify call on this adapter to keep the rows in step.
 */
class MyEpisodeListAdapter(private val episodeList: ArrayList<EpisodeModel>,
                           val context: Context, private val listener: OnItemClickListener):RecyclerView.Adapter<MyEpisodeListAdapter.ViewHolder>() {


    // request builder
    private val requestOptions: RequestOptions by lazy {
        // Built once on first use and reused for every row: ic_rock shows until the image arrives,
        // then the image is center-cropped to the view.
        RequestOptions()
            .placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
    }

    /**
     * Implemented by the host; the adapter only forwards the bound episode on a tap or a long
     * press.
     */
    interface OnItemClickListener {
        fun onEpisodeClick(item: EpisodeModel)
        fun onLongEpisodeClickListener(item: EpisodeModel)
    }

    override fun onCreateViewHolder(parent:  ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.home_podcast_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return episodeList.size
    }

    override fun onBindViewHolder(holder:  ViewHolder, position: Int) {
        // The action icon is hidden on every bind, so no row in this list shows it, whether new or
        // recycled.
        holder.ivPodcastListItemAction?.visibility = View.GONE
        val episodeModel = episodeList[position]
        // Click handlers are replaced on each bind, so a recycled row reports the episode it now
        // shows and not the one it held before.
        holder.bind(episodeModel,listener)
        holder.tvPodcastListItemName?.text = episodeList[position].name
        holder.tvPodcastListItemDesc?.text = episodeList[position].description
        holder.tvPodcastListItemDate?.text = formatDate(episodeList[position].date)
        // Glide replaces any earlier request on the same ImageView, which stops a recycled row
        // from showing a stale image.
        holder.ivPodcastListItemImage?.let{
            Glide.with(context)
                .load(episodeList[position].image)
                .apply(requestOptions)
                .into(it)
        }
    }

    /**
     * Turns a stored timestamp into day and month name, e.g. "2021-03-05 10:15:00" becomes "05
     * March" under an English default locale; text that does not match the input pattern is logged
     * and gives an empty string, which blanks the date view.
     */
    private fun formatDate(date:String):String{
        val formatter= SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
        try {
            val parseDate = formatter.parse(date)
            val format= SimpleDateFormat("dd LLLL")
            return format.format(parseDate)
        }catch (e:ParseException){
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Looks up the row views once per holder; findViewById gives null for an id the layout lacks,
     * which is why the binding code uses safe calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPodcastListItemName = itemView.findViewById<TextView>(R.id.tvPodcastListItemName)
        val tvPodcastListItemDesc = itemView.findViewById<TextView>(R.id.tvPodcastListItemDesc)
        val tvPodcastListItemDate = itemView.findViewById<TextView>(R.id.tvPodcastListItemDate)
        val ivPodcastListItemImage = itemView.findViewById<ImageView>(R.id.ivPodcastListItemImage)
        val ivPodcastListItemAction = itemView.findViewById<ImageView>(R.id.ivPodcastListItemAction)

        fun bind(episodeModel: EpisodeModel, listener: OnItemClickListener) {
            itemView.onLongClick { listener.onLongEpisodeClickListener(episodeModel) }
            itemView.onClick { listener.onEpisodeClick(episodeModel) }
        }
    }
}
