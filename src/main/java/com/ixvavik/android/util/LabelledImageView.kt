package com.ixvavik.android.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.ceil
import kotlin.math.min

// An image button that writes its content description under its image, so that it shows a word too
class LabelledImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val word = Word(this)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        word.draw(canvas)
    }
}

// The same for a view that the code takes as an ImageButton
class LabelledImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    private val word = Word(this)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        word.draw(canvas)
    }
}

// The word in the theme's text colour, in a strip below the image that the image keeps out of
private class Word(private val view: ImageView) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, view.resources.displayMetrics)
        color = view.context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run {
            getColor(0, Color.BLACK).also { recycle() }
        }
    }

    init {
        // Bottom padding grows by one line of text, so the image is laid out above the strip the
        // word is drawn in.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight,
            view.paddingBottom + ceil(paint.fontSpacing).toInt())
    }

    fun draw(canvas: Canvas) {
        // No content description means no word is drawn.
        val text = view.contentDescription ?: return
        // Reset before measuring, since measureText applies the current textScaleX.
        paint.textScaleX = 1f
        // Narrows the word to fit, never widens it. For a 48 px view and a word measuring 60 px,
        // the scale is 0.8.
        paint.textScaleX = min(1f, view.width / paint.measureText(text, 0, text.length))
        // Baseline at height minus descent, so descenders stay inside the view.
        canvas.drawText(text, 0, text.length, view.width / 2f, view.height - paint.descent(), paint)
    }
}
