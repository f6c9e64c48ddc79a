/*
 * Shows a list of comments, one row each, with the first letter of the author's name, the full
 * name, the comment text and a relative age of the post. The adapter reads a stored date string as
 * GMT, turns it into epoch milliseconds in getDateInMillis, then into display text in
 * getRelationTime. Short ages use the platform's relative-time formatting; ages over a week are
 * counted in weeks, 30-day months or years.
 */
package com.ixvavik.android.ui.adapters.player

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvavik.android.R
import com.ixvavik.android.model.CommentModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class CommentsAdapter(val commentsList: ArrayList<CommentModel>,
                      val context: Context)
    : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

    /**
     * A fixed 30-day month in milliseconds, the cut-off and divisor for the week and month text in
     * getRelationTime.
     */
    val AVERAGE_MONTH_IN_MILLIS: Long = 1000L * 60 * 60 * 24 * 30

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val tvCommentsInitials: TextView = itemView.findViewById(R.id.tvCommentsInitials)
        val tvCommentsName: TextView = itemView.findViewById(R.id.tvCommentsName)
        val tvCommentsDate: TextView = itemView.findViewById(R.id.tvCommentsDate)
        val tvCommentsComment: TextView = itemView.findViewById(R.id.tvCommentsComment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.comments_list_item, parent, false))

    override fun getItemCount() = commentsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The initial is the first character of the name, so the name is expected to be non-empty.
        holder.tvCommentsInitials.text = commentsList[position].user.name.subSequence(0, 1)
        holder.tvCommentsName.text = commentsList[position].user.name
        // The date goes through two steps: string to epoch milliseconds, then milliseconds to
        // relative text.
        holder.tvCommentsDate.text = getRelationTime(getDateInMillis(commentsList[position].date))
        holder.tvCommentsComment.text = commentsList[position].comment
    }

    /**
     * Parses the pattern in GMT, so the stored time is read as UTC and not in the device's zone;
     * on a ParseException it logs and returns 0.
     */
    private fun getDateInMillis(srcDate: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        var ret: Long = 0
        try {
            val date = sdf.parse(srcDate)
            ret = date.time
        } catch (e: ParseException) {
            Log.d("", "Exception while parsing date. ${e.message}")
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Picks the coarsest unit that still fits the age; for example, a 40-minute age gets minute
     * resolution and a 3-day age keeps day resolution.
     */
    private fun getRelationTime(time: Long): String {
        val now = Date().time
        val diff = now - time

        var minResolution = DateUtils.DAY_IN_MILLIS // default day

        if (diff <= DateUtils.MINUTE_IN_MILLIS) {
            minResolution = DateUtils.SECOND_IN_MILLIS
        } else if (diff <= DateUtils.HOUR_IN_MILLIS) {
            minResolution = DateUtils.MINUTE_IN_MILLIS
        } else if (diff <= DateUtils.DAY_IN_MILLIS) {
            minResolution = DateUtils.HOUR_IN_MILLIS
        } else if (diff > DateUtils.WEEK_IN_MILLIS) {
            // Integer division truncates: 10 days gives 1 week, 45 days gives 1 month.
            return if (diff <= AVERAGE_MONTH_IN_MILLIS) {
                "${diff / DateUtils.WEEK_IN_MILLIS} weeks(s) ago"
            } else if (diff <= DateUtils.YEAR_IN_MILLIS) {
                "${diff / AVERAGE_MONTH_IN_MILLIS} month(s) ago"
            } else {
                "${diff / DateUtils.YEAR_IN_MILLIS} year(s) ago"
            }
        }

        // Only ages of one week or less reach this call.
        return (DateUtils.getRelativeTimeSpanString(time, now, minResolution).toString())
    }
}
