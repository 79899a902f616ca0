/*
 * Shows the splash dialog over an activity and hides it through SplashScreenModule. The main
 * looper is idled after each step, so the dialog work posted there has run before the asserts.
 */
package com.ralmefen.homecenter.splashscreen

import android.app.Activity
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.ralmefen.homecenter.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashScreenTest : AppTest() {

    @Test fun showPutsTheSplashDialogUpAndTheModuleTakesItDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SplashScreen.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's window must carry the full-screen flag bit.
        assertTrue(dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        SplashScreenModule(ReactApplicationContext(app)).hide()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
