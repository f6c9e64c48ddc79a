package com.ixvavik.android

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPendingIntent

// The system's side of Activity.createPendingResult, which Robolectric leaves out: the PendingIntent it
// hands back delivers send()'s code and intent to the activity's onActivityResult, as Android does.
private const val PENDING_RESULT = "robolectric.pendingResult"

@Implements(Activity::class)
class ShadowResultActivity : ShadowActivity() {
    @Implementation
    protected fun createPendingResult(requestCode: Int, data: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(realActivity, requestCode, Intent(data).putExtra(PENDING_RESULT, true), flags)
}

@Implements(PendingIntent::class)
class ShadowResultPendingIntent : ShadowPendingIntent() {
    @Implementation
    override fun send(context: Context?, code: Int, intent: Intent?) {
        val activity = savedContext as? Activity
        if (activity != null && savedIntent.getBooleanExtra(PENDING_RESULT, false)) {
            val data = Intent(intent)
            Handler(Looper.getMainLooper()).post {
                if (!activity.isDestroyed) shadowOf(activity).callOnActivityResult(requestCode, code, data)
            }
        } else {
            super.send(context, code, intent)
        }
    }
}
