/*
 * Shares one lazily created cached thread pool between direct task submission and an RxJava
 * Scheduler, alongside the Android main-thread scheduler.
 */
package com.ralmefen.homecenter.utils

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

object ApplicationSchedulers {
    internal val cachedExecutorService by lazy { Executors.newCachedThreadPool() }
    /**
     * Wraps the same executor, so Rx work and runOnCached tasks draw from one thread pool.
     */
    private val cachedScheduler by lazy { Schedulers.from(cachedExecutorService) }

    fun runOnCached(block: () -> Unit) =
        cachedExecutorService.execute {
            block()
        }

    fun cached(): Scheduler = cachedScheduler

    fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}
