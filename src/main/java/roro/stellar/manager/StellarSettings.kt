package roro.stellar.manager

import android.content.Context
import android.content.SharedPreferences

/** The manager's saved settings. */
object StellarSettings {
    enum class BootMode { NONE, BROADCAST, SCRIPT }

    private const val KEY_BOOT_MODE = "boot_mode"
    private const val KEY_TCP_PORT = "tcp_port"
    private lateinit var preferences: SharedPreferences

    /** The application context, for work that outlives a screen (the boot script). */
    lateinit var context: Context
        private set

    fun initialize(context: Context) {
        this.context = context.applicationContext
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    var bootMode: BootMode
        get() = BootMode.entries.firstOrNull { it.name == preferences.getString(KEY_BOOT_MODE, null) } ?: BootMode.NONE
        set(value) = preferences.edit().putString(KEY_BOOT_MODE, value.name).apply()

    /** The ADB TCP port that the wireless start uses, or -1 to detect it. */
    var tcpPort: Int
        get() = preferences.getInt(KEY_TCP_PORT, -1)
        set(value) = preferences.edit().putInt(KEY_TCP_PORT, value).apply()
}
