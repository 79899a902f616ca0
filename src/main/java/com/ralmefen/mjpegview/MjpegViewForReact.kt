/*
 * Hosts MjpegView in a FrameLayout and drives it from a URL. start() opens the HTTP connection on
 * the cached scheduler, then passes the stream to the view on the main thread. Failures come from
 * two places, the connection Single and the view's errorSubject, and both end in onError, which
 * notifies callback and stops. Both subscriptions live in disposables, which stop and detach
 * clear.
 */
package com.ralmefen.mjpegview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.ralmefen.homecenter.utils.ApplicationSchedulers
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.net.URL
import java.net.URLConnection

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MjpegViewForReact @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponent {
    private val applicationSchedulers: ApplicationSchedulers by inject()
    /**
     * Shared with MjpegView, which emits on it when it falls back.
     */
    private val errorSubject: PublishSubject<Unit> = PublishSubject.create()
    private val mjpegView = MjpegView(context, errorSubject)
    private val disposables = CompositeDisposable()
    var callback: MjpegViewForReactOnErrorCallback? = null

    init {
        addView(mjpegView)
        // NONE stretches every frame over the whole view.
        mjpegView.displayMode = MjpegView.NONE
    }

    /**
     * Connects on the cached scheduler, then hands the stream to the view on the main thread. A
     * connection failure, or no answer or frame within timeoutInSeconds, reports through onError.
     */
    fun start(url: String, headers: Map<String, String>, streamRotation: Float, timeoutInSeconds: Int) {
        // Subscribed on each start, because stop() clears it with the rest.
        disposables.add(
            errorSubject
                .subscribeOn(applicationSchedulers.mainThread())
                .subscribe({ onError() }, { onError() })
        )
        // The blocking connect runs inside map, so an IOException or timeout reaches the second
        // subscribe lambda. For example, timeoutInSeconds 10 becomes 10000 ms.
        disposables.add(
            Single.just(Unit)
                .map { openConnection(url, headers, timeoutInSeconds * 1000).getInputStream() }
                .subscribeOn(applicationSchedulers.cached())
                .observeOn(applicationSchedulers.mainThread())
                .subscribe(
                    { mjpegView.startWithSource(MjpegInputStream(it), streamRotation) },
                    { onError() })
        )
    }

    @Throws(IOException::class)
    private fun openConnection(url: String, headers: Map<String, String>, timeoutMillis: Int): URLConnection {
        // Wraps the connection for Firebase Performance Monitoring, then casts it back to
        // URLConnection.
        val connection: URLConnection =
            FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection
        // setRequestProperty replaces any earlier value for the same key.
        for (header in headers.entries) {
            connection.setRequestProperty(header.key, header.value)
        }
        connection.useCaches = false
        connection.connectTimeout = timeoutMillis
        // The read timeout also covers each read of the returned stream, so a frame gap longer
        // than the timeout makes MjpegView fall back.
        connection.readTimeout = timeoutMillis
        connection.doInput = true
        connection.connect()
        return connection
    }

    fun stop() {
        mjpegView.stopPlayback()
        // clear() disposes the current subscriptions, errorSubject's among them, but keeps the
        // container usable; the next start() subscribes again.
        disposables.clear()
    }

    /**
     * Runs on the main thread for both sources: through observeOn for the connection, and through
     * the view's post for the subject.
     */
    private fun onError() {
        callback?.onError()
        stop()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears only the subscriptions; playback stops through MjpegView.surfaceDestroyed once
        // the surface goes away.
        disposables.clear()
    }
}
