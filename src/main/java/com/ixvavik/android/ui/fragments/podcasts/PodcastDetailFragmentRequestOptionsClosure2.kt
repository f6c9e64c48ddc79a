package com.ixvavik.android.ui.fragments.podcasts

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ixvavik.android.R

internal object PodcastDetailFragmentRequestOptionsClosure2 : () -> RequestOptions {
    override fun invoke(): RequestOptions {
        return RequestOptions().placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
    }
}
