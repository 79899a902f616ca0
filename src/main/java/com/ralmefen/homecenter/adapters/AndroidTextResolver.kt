/*
 * Turns a string resource id into text through the application context's resources, with a
 * fallback resource for untranslated text.
 */
package com.ralmefen.homecenter.adapters

import android.content.Context

import com.ralmefen.homecenter.R

class AndroidTextResolver(private val applicationContext: Context) : TextResolver {

    override fun resolve(stringResourceId: Int): String {
        return applicationContext.resources.getString(stringResourceId) ?: applicationContext.resources.getString(R.string.text_not_translated)
    }
}
