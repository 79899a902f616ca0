/*
 * Context extensions that show a toast with its message text centered, one taking a CharSequence
 * and one a string resource id. Both find the toast's default message TextView by
 * android.R.id.message and set its gravity before showing.
 */
package com.ralmefen.homecenter.utils

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes

fun Context.centeredToast(message: CharSequence, duration: Int) {
    val toast = Toast.makeText(this, message, duration)
    val toastTextView: TextView = toast.view.findViewById(android.R.id.message)
    toastTextView.gravity = android.view.Gravity.CENTER
    toast.show()
}

fun Context.centeredToast(@StringRes message: Int, duration: Int) {
    val toast = Toast.makeText(this, message, duration)
    val toastTextView: TextView = toast.view.findViewById(android.R.id.message)
    toastTextView.gravity = android.view.Gravity.CENTER
    toast.show()
}
