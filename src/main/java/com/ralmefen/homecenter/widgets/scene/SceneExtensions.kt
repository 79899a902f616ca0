package com.ralmefen.homecenter.widgets.scene

import android.content.Context
import android.content.res.Resources

import com.ralmefen.homecenter.helpers.BuildConfigUtil
import com.ralmefen.homecenter.utils.empty

// Release builds use the bundled drawable when one matches the path; debug builds keep the path.
fun getJsResourcePathOrResId(context: Context, path: String?): Any {
    // A null path yields an empty string rather than null, so the caller always gets a non-null
    // model to load.
    return path?.let { resPath ->
        with(getResIdByPath(context, resPath)) {
            // getIdentifier returns 0 when no drawable matches, so the raw path string is kept in
            // that case too.
            if (BuildConfigUtil.isDebug() || this == 0) resPath else this
        }
    } ?: String.empty()
}

private fun getResIdByPath(context: Context, path: String): Int =
    getResIdByPath(context.resources, context.packageName, path)

private fun getResIdByPath(resources: Resources, packageName: String, path: String): Int =
    resources.getIdentifier(path, "drawable", packageName)
