package roro.stellar.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The service's saved settings: per-app permission flags (1 = allow, 2 = deny, other = ask) and
 * the switches that the manager sets. Kept in one JSON file, so they survive a restart.
 */
class ConfigManager(private val file: File) {

    class PackageEntry(val uid: Int, var packageName: String) {
        val permissions = mutableMapOf<String, Int>()
    }

    private val entries = mutableMapOf<Int, PackageEntry>()
    var daemonEnabled = false
        set(value) { field = value; save() }
    var shizukuCompatEnabled = false
        set(value) { field = value; save() }

    init {
        if (file.isFile) {
            val json = JSONObject(file.readText())
            val apps = json.optJSONArray("apps") ?: JSONArray()
            for (i in 0 until apps.length()) {
                val app = apps.getJSONObject(i)
                val entry = PackageEntry(app.getInt("uid"), app.getString("packageName"))
                val flags = app.getJSONObject("permissions")
                flags.keys().forEach { entry.permissions[it] = flags.getInt(it) }
                entries[entry.uid] = entry
            }
            // Set after the apps are read: each setter saves the whole state.
            daemonEnabled = json.optBoolean("daemonEnabled")
            shizukuCompatEnabled = json.optBoolean("shizukuCompatEnabled")
        }
    }

    @Synchronized
    fun find(uid: Int): PackageEntry? = entries[uid]

    @Synchronized
    fun all(): List<PackageEntry> = entries.values.toList()

    /** Sets one flag; [roro.stellar.StellarApiConstants.FLAG_ASK] is kept too, so the app stays listed. */
    @Synchronized
    fun update(uid: Int, packageName: String, permission: String, flag: Int) {
        val entry = entries.getOrPut(uid) { PackageEntry(uid, packageName) }
        entry.packageName = packageName
        entry.permissions[permission] = flag
        save()
    }

    @Synchronized
    private fun save() {
        val apps = JSONArray()
        for (entry in entries.values) {
            apps.put(JSONObject().put("uid", entry.uid).put("packageName", entry.packageName)
                .put("permissions", JSONObject(entry.permissions as Map<*, *>)))
        }
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("daemonEnabled", daemonEnabled)
            .put("shizukuCompatEnabled", shizukuCompatEnabled).put("apps", apps).toString())
    }
}
