/*
 * Loads the service's apps as JSON, adds installed labels, and exposes the list with search text
 * and multi-select state to the Apps screen. Flag changes go to the service on the IO dispatcher
 * and are always followed by a fresh load. The list therefore shows what the service holds rather
 * than a local edit.
 */
package roro.stellar.manager.domain.apps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import roro.stellar.Stellar
import roro.stellar.StellarApiConstants

/** An app that uses the service, with its saved flag for one permission (ask, allow or deny). */
data class AppItem(val uid: Int, val packageName: String, val label: String, val permission: String, val flag: Int) {
    /**
     * Identifies an entry by uid and permission, for example 10123/shizuku, since one app can
     * appear once per permission; selection and grid keys use it.
     */
    val key get() = "$uid/$permission"
}

/** The Apps tab: the service's apps, search, and single or batch flag changes through the service. */
class AppsViewModel(application: Application) : AndroidViewModel(application) {
    private val _apps = MutableStateFlow<List<AppItem>>(emptyList())
    val apps: StateFlow<List<AppItem>> = _apps
    val query = MutableStateFlow("")
    val selected = MutableStateFlow<Set<String>>(emptySet())
    val selectMode = MutableStateFlow(false)

    fun load() {
        viewModelScope.launch {
            _apps.value = withContext(Dispatchers.IO) {
                try {
                    // No binder, or any failure while reading or parsing, yields an empty list,
                    // which the screen shows as its empty state.
                    if (!Stellar.pingBinder()) return@withContext emptyList()
                    val json = JSONArray(Stellar.requireService().apps)
                    val pm = getApplication<Application>().packageManager
                    (0 until json.length()).map { i ->
                        val o = json.getJSONObject(i)
                        val pkg = o.getString("packageName")
                        // Apps the package manager can't find keep their package name as label.
                        val label = try {
                            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                        } catch (e: Exception) {
                            pkg
                        }
                        // The entries are then sorted by lowercase label, so letter case doesn't
                        // split the order.
                        AppItem(o.getInt("uid"), pkg, label, o.getString("permission"), o.getInt("flag"))
                    }.sortedBy { it.label.lowercase() }
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    /** The apps that match the search, by label or package name. */
    fun filter(apps: List<AppItem>, query: String): List<AppItem> =
        if (query.isBlank()) apps else apps.filter { it.label.contains(query, true) || it.packageName.contains(query, true) }

    fun isCompat(app: AppItem) = app.permission == StellarApiConstants.PERMISSION_SHIZUKU

    fun setFlag(apps: Collection<AppItem>, flag: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // A failing call ends the loop, so later apps in the batch keep their old
                    // flag; the load below still runs.
                    apps.forEach { Stellar.requireService().setAppFlag(it.uid, it.packageName, it.permission, flag) }
                } catch (e: Exception) {
                    // the service is gone: the list reloads empty
                }
            }
            load()
        }
    }

    fun toggle(app: AppItem) {
        selected.value = if (app.key in selected.value) selected.value - app.key else selected.value + app.key
    }

    fun selectAll(visible: List<AppItem>) {
        // Replaces the selection with the visible keys, so selected entries hidden by the search
        // are dropped.
        selected.value = visible.map { it.key }.toSet()
    }

    fun setSelectMode(on: Boolean) {
        selectMode.value = on
        if (!on) selected.value = emptySet()
    }

    /** Sets the flag of every selected app, then leaves select mode. */
    fun applyToSelected(flag: Int) {
        // The batch is taken before setSelectMode clears the selection; swapping the two lines
        // would send an empty batch.
        setFlag(_apps.value.filter { it.key in selected.value }, flag)
        setSelectMode(false)
    }
}
