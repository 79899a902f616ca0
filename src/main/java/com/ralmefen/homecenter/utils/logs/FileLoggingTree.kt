/*
 * Timber tree that echoes each log to logcat and appends it to a per-day text file in the app's
 * external "log" folder. The file is chosen once in init from the current date, so an instance
 * that outlives midnight keeps writing to the file of the day it was created. A message that
 * parses as a JSON object is written as a header built from its textMessage, followed by its
 * indented "json" payload. Any other message is written as one timestamped line. Failures while
 * writing are caught and reported to logcat only.
 */
package com.ralmefen.homecenter.utils.logs

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class FileLoggingTree(private val context: Context) : Timber.DebugTree() {

    /**
     * Null when external storage is not mounted or the folder cannot be created, in which case log
     * writes to logcat alone.
     */
    private var file: File?

    init {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = dateFormat.format(Date())
        file = generateFile(context, "$date.txt")
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        Log.v("FileLoggingTree","$tag, $message")
        try {
            var writer: FileWriter
            val messageDateFormat = SimpleDateFormat("dd-MM HH:mm:ss:SSS", Locale.getDefault())
            val date = messageDateFormat.format(Date())
            file?.let {
                // Opened in append mode and closed after each message, so every call reopens the
                // file.
                writer = FileWriter(it, true)

                val json = getJson(message)
                if (json == null) {
                    writer.append("$date [$tag] $message").appendLine()
                } else {
                    try {
                        // getString throws when textMessage is missing, which sends the object to
                        // the fallback below that writes it whole, indented by 4.
                        val headerMessage = "$date [$tag] " + json.getString("textMessage")
                        val jsonMessage = json.getJsonLine(writer)
                        writer.append(headerMessage).appendLine()
                        writer.append(jsonMessage).appendLine()
                        writer.appendLine()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.v("LOG_", "exception $e")
                        writer.append("$date [$tag]").appendLine()
                        writer.append(json.toString(4)).appendLine()
                        writer.appendLine()
                    }
                }
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            Log.e("FILE LOG_", "Error while logging into file : $e")
        }
    }

    private fun JSONObject.getJsonLine(writer: FileWriter): String {
        return try {
            // Tries "json" as an object, then as an array; any other value, or any failure, yields
            // an empty string.
            if (has("json")) {
                try {
                    getJSONObject("json").toString(4)
                } catch (e: Exception) {
                    getJSONArray("json").toString(4)
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    private fun getJson(message: String): JSONObject? {
        var json: JSONObject? = null
        try {
            json = JSONObject(message)
        } catch (ex: Exception) {
        }
        return json
    }

    /**
     * Adds the caller's source line number to the default tag, e.g. "MainActivity - 42".
     */
    override fun createStackElementTag(element: StackTraceElement) = "${super.createStackElementTag(element)} - ${element.lineNumber}"

    companion object {

        @Synchronized
        private fun generateFile(context: Context, fileName: String): File? {
            var file: File? = null
            if (isExternalStorageAvailable()) {
                val folder = context.getExternalFilesDir("log")!!
                var folderExists = true
                if (!folder.exists()) {
                    folderExists = folder.mkdirs()
                }
                if (folderExists) {
                    try {
                        // Only builds the path; the file itself is created by the first FileWriter
                        // append.
                        file = File(folder, fileName)
                    } catch (e: Exception) {
                        Timber.e(e.toString())
                    }
                }
            }
            return file
        }

        private fun isExternalStorageAvailable(): Boolean {
            return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        }
    }
}
