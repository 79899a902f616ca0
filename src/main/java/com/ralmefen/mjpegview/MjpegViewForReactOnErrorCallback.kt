/*
 * Lets the host hear that the stream failed to open or play.
 */
package com.ralmefen.mjpegview

interface MjpegViewForReactOnErrorCallback {
    fun onError();
}
