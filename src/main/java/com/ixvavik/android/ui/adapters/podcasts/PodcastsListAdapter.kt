/*
 * Shows podcasts in a RecyclerView where some entries are banner ads rather than podcasts.
 * getItemViewType reads each model's isAd flag, and onCreateViewHolder inflates ad_banner or
 * podcast_list_item to match. onBindViewHolder fills whichever views the inflated row has: it
 * loads podcast images through Glide and requests an ad for banner rows. Ad rows are stretched
 * across every column, which requires a StaggeredGridLayoutManager. Taps on any row go to the
 * OnItemClickListener.
 */
package com.ixvavik.android.ui.adapters.podcasts

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixvavik.android.R
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.util.SQ1ImageView

import org.jetbrains.anko.sdk27.coroutines.onClick

class PodcastsListAdapter(private val podcastList: ArrayList<PodcastModel>, val context: Context, private val listener: OnItemClickListener) : RecyclerView.Adapter<PodcastsListAdapter.ViewHolder>() {


    private var ISPODCAST = 0
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder; the two values must differ for each row to get the right layout.
     */
    private val ISAD = 1

        // request builder
    private val requestOptions: RequestOptions by lazy {
        // Created on first bind and shared by all rows: a placeholder shows while loading, then
        // the image is center-cropped.
        RequestOptions()
            .placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if(viewType == ISAD)
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.ad_banner, parent, false))
        else
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false))
    }


    override fun getItemCount(): Int {
        return podcastList.size
    }

    /**
     * For example, a model with isAd true gets ISAD (1) and so the ad_banner layout, while every
     * other model gets ISPODCAST (0).
     */
    override fun getItemViewType(position: Int): Int {
        return if((podcastList[position].isAd))
            ISAD
        else
            ISPODCAST
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        val podcastModel = podcastList[position]
        // The click handler is set on ad rows too, so the listener can receive a model whose isAd
        // is true.
        holder.bind(podcastModel,listener)
        // Safe calls skip any of these views that the inflated layout does not contain, so one
        // holder class serves both row types.
        holder.tvPodcastListItemName?.text = podcastList[position].name
        holder.ivPodcastListItemImage?.let {
            Glide.with(context)
                .load(podcastList[position].image)
                .apply(requestOptions)
                .into(it)
        }

        // A new ad request is issued every time a banner row is bound, including when a recycled
        // row is bound again.
        holder.adView?.let {
            requestAd(it)
        }

        if(holder.itemViewType==ISAD) {
            // The cast throws ClassCastException unless the RecyclerView uses a
            // StaggeredGridLayoutManager; with one, isFullSpan makes the banner take the full
            // width across all spans.
            val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
            layoutParams.isFullSpan = true
        }
    }

    private fun requestAd (mAdView:AdView){

        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The listener only logs load success and failure; opening or closing an ad leaves the
        // list unchanged.
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("AD","Ad Loaded")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // Code to be executed when an ad request fails.
                Log.e("AD","Failed Ad Loaded")
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        }
    }


    /**
     * Looks up podcast views and ad views alike, whichever layout was inflated; ids that are not
     * in that layout come back null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPodcastListItemName = itemView.findViewById<TextView>(R.id.tvPodcastItemName)
        val ivPodcastListItemImage = itemView.findViewById<SQ1ImageView>(R.id.ivPodcastItemImage)
        val adView  = itemView.findViewById<AdView>(R.id.adView)

        fun bind(podcastModel: PodcastModel, listener: OnItemClickListener) {
            itemView.onClick { listener.onItemClick(podcastModel) }
        }
    }

    /**
     * Implemented by the host to react to a tapped entry.
     */
    interface OnItemClickListener {
        fun onItemClick(item: PodcastModel)
    }
}
