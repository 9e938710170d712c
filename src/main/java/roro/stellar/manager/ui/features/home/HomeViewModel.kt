/*
 * Holds the home screen's ServiceStatus and rebuilds it on demand. refresh() pings the service on
 * the IO dispatcher and publishes the result on the flow that HomeScreen collects; any failure
 * publishes the default status (not running, version 0, uid -1).
 */
package roro.stellar.manager.ui.features.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import roro.stellar.Stellar

/** Whether the service runs, and its version and uid when it does. */
data class ServiceStatus(val running: Boolean = false, val version: Int = 0, val uid: Int = -1)

class HomeViewModel : ViewModel() {
    private val _status = MutableStateFlow(ServiceStatus())
    val status: StateFlow<ServiceStatus> = _status

    fun refresh() {
        viewModelScope.launch {
            _status.value = withContext(Dispatchers.IO) {
                try {
                    // The version and uid are read only after the ping answers; if the service
                    // dies between the ping and requireService, the catch below turns the
                    // exception into the not-running default.
                    if (Stellar.pingBinder()) Stellar.requireService().let { ServiceStatus(true, it.version, it.uid) } else ServiceStatus()
                } catch (e: Exception) {
                    ServiceStatus()
                }
            }
        }
    }
}
