/*
 * Shows and hides a non-cancelable splash dialog through one shared singleton. show keeps the
 * activity only as a weak reference and builds the dialog on that activity's UI thread. hide later
 * reuses the remembered activity to dismiss the dialog. hide must therefore follow a show that
 * received a non-null activity; otherwise mActivity is still null and the !! throws.
 */
package com.ralmefen.homecenter.splashscreen

import android.app.Activity
import android.app.Dialog

import com.ralmefen.homecenter.R

import java.lang.ref.WeakReference

object SplashScreen {

    private var mDialog: Dialog? = null
    private var mActivity: WeakReference<Activity>? = null

    private fun setSplashDialog(activity: Activity) {
        mDialog = Dialog(activity, R.style.SplashTheme)
        mDialog?.setCancelable(false)
    }

    fun show(activity: Activity?) {
        if (activity != null) {
            mActivity = WeakReference(activity)
            activity.runOnUiThread(java.lang.Runnable {
                if (!activity.isFinishing) {
                    setSplashDialog(activity)
                    if (mDialog?.isShowing == false) {
                        mDialog?.show()
                    }
                }
            })
        }
    }

    fun hide() {
        val activity = mActivity!!.get()
        activity?.runOnUiThread(java.lang.Runnable {
            if (mDialog != null && mDialog?.isShowing == true) {
                // Dismiss is skipped for a finishing or destroyed activity, but the reference is
                // still cleared either way.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    mDialog?.dismiss()
                }
                mDialog = null
            }
        })
    }

}
