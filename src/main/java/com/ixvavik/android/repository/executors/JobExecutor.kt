/*
 * Holds RxJava's io scheduler, a pool that grows for blocking work.
 */
package com.ixvavik.android.repository.executors

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class JobExecutor {
    val scheduler: Scheduler = Schedulers.io()
}
