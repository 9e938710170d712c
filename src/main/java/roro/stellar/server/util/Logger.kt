/*
 * Keeps the newest 2000 log lines in memory, guarded by the object's lock, while also sending each
 * one to logcat. Readers get them back as text made of a time stamp, a level letter and the
 * message.
 */
package roro.stellar.server.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The service's log: each line goes to logcat and is kept in memory for the manager. */
object Logger {
    private const val TAG = "StellarServer"
    private const val MAX_LINES = 2000

    private class Line(val time: Long, val level: String, val message: String)

    private val lines = ArrayDeque<Line>()

    fun i(message: String) = add("I", message).also { Log.i(TAG, message) }

    fun w(message: String) = add("W", message).also { Log.w(TAG, message) }

    /**
     * Logcat gets the throwable itself, while the kept line appends only its toString after the
     * message.
     */
    fun e(message: String, t: Throwable? = null) = add("E", if (t == null) message else "$message: $t").also { Log.e(TAG, message, t) }

    @Synchronized
    private fun add(level: String, message: String) {
        if (lines.size >= MAX_LINES) lines.removeFirst()
        lines.addLast(Line(System.currentTimeMillis(), level, message))
    }

    @Synchronized
    fun getLogsFormatted(): List<String> = lines.map(::format)

    @Synchronized
    fun getLogsSince(time: Long): List<String> = lines.filter { it.time >= time }.map(::format)

    @Synchronized
    fun clearLogs() = lines.clear()

    private fun format(line: Line): String =
        SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(line.time)) + " ${line.level} ${line.message}"
}
