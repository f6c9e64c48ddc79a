/*
 * Holds the RxAndroid scheduler that runs work on the Android main thread.
 */
package com.ixvavik.android.repository.executors

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

class UIThread {
    val scheduler: Scheduler = AndroidSchedulers.mainThread()
}
