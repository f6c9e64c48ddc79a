/*
 * Lets layouts size an image by its width alone.
 */
package com.ixvavik.android.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

// An ImageView as high as it is wide
class SQ1ImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height takes the measured width and ignores heightMeasureSpec, so a view 300 px wide
        // is 300 px high even if the parent offered only 200.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
