/*
 * Shows podcast episodes, one row each, with name, description, a short date, a cover image and an
 * action icon. Each row's icon shows one of three states: the episode's file already exists in app
 * storage, a download is running (the model's downloading flag), or neither. Taps and long presses
 * go to the OnItemClickListener supplied by the caller. The caller sets download progress through
 * downloading(), which changes the model and redraws just that row.
 */
package com.ixvavik.android.ui.adapters.podcasts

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
import com.ixvavik.android.model.EpisodeModel

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class EpisodeListAdapter(private val episodeList: ArrayList<EpisodeModel>,
                         val context: Context,
                         private val listener: OnItemClickListener)
    : RecyclerView.Adapter<EpisodeListAdapter.ViewHolder>() {

    /**
     * Created on first use and shared by every row: a placeholder drawable while loading and a
     * center crop to fill the image view.
     */
    private val requestOptions by lazy {
        RequestOptions().placeholder(R.drawable.ic_rock).transforms(CenterCrop())
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val tvPodcastListItemName = itemView.findViewById<TextView>(R.id.tvPodcastListItemName)
        val tvPodcastListItemDesc = itemView.findViewById<TextView>(R.id.tvPodcastListItemDesc)
        val tvPodcastListItemDate = itemView.findViewById<TextView>(R.id.tvPodcastListItemDate)
        val ivPodcastListItemImage = itemView.findViewById<ImageView>(R.id.ivPodcastListItemImage)
        val ivPodcastListItemAction = itemView.findViewById<ImageView>(R.id.ivPodcastListItemAction)

        /**
         * Called on every bind, so a recycled row's click handlers always point at the episode it
         * now shows.
         */
        fun bind(episodeModel: EpisodeModel, listener: OnItemClickListener){
            itemView.onLongClick {
                listener.onLongEpisodeClickListener(episodeModel)
            }

            itemView.onClick {
                listener.onEpisodeClick(episodeModel)
            }
        }

    }

    /**
     * Implemented by the caller to react to a tap or long press on an episode row.
     */
    interface OnItemClickListener {
        fun onEpisodeClick(item: EpisodeModel)
        fun onLongEpisodeClickListener(item: EpisodeModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeListAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.home_podcast_list_item,
            parent, false))
    }

    override fun getItemCount() = episodeList.size

    /**
     * The row is found with indexOf, so the list has to hold this same model, matched by equals.
     */
    fun downloading(episodeModel: EpisodeModel, isDownloading: Boolean){
        episodeModel.downloading = isDownloading
        notifyItemChanged(episodeList.indexOf(episodeModel))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The local file name is the last segment of file_url, e.g. "a/b/ep1.mp3" gives "ep1.mp3",
        // looked up in the app's files directory.
        val file = File(context.filesDir, episodeList[position].file_url.split("/").last())
        // An existing file takes priority over the downloading flag, so a finished download shows
        // as done even if the flag is still set.
        if(file.exists()){
            holder.ivPodcastListItemAction?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.check_circle))
        }
        else if(episodeList[position].downloading){
            holder.ivPodcastListItemAction?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.loading_pause))
        }
        else {
            holder.ivPodcastListItemAction?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.download))
        }
        holder.bind(episodeList[position], listener)
        holder.tvPodcastListItemName?.text = episodeList[position].name
        holder.tvPodcastListItemDesc?.text = episodeList[position].description
        holder.tvPodcastListItemDate?.text = formatDate(episodeList[position].date)
        holder.ivPodcastListItemImage?.let {
            Glide.with(context).load(episodeList[position].image).apply(requestOptions).into(it)
        }
    }

    /**
     * Reads the stored timestamp with an English locale and shows only the day and the standalone
     * month name in the default locale, e.g. "05 March"; a string that fails to parse gives empty
     * text.
     */
    private fun formatDate(date: String): String {
        val inFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        var parsedDate: Date?
        try {
            parsedDate = inFormat.parse(date)
        } catch (e: ParseException){
            e.printStackTrace()
            parsedDate = null
        }
        return parsedDate?.let { SimpleDateFormat("dd LLLL").format(it) } ?: ""
    }
}
