package roro.stellar

import android.os.IBinder
import roro.stellar.server.IStellarService

/** Holds the service's binder for the manager, once the service has handed it over. */
object Stellar {
    @Volatile
    private var binder: IBinder? = null

    @Volatile
    private var service: IStellarService? = null

    /** Called with the binder that the service sends to the manager's provider. */
    fun onBinderReceived(newBinder: IBinder?) {
        binder = newBinder
        service = IStellarService.Stub.asInterface(newBinder)
    }

    fun pingBinder(): Boolean = binder?.pingBinder() == true

    /** The running service; throws when none is connected. */
    fun requireService(): IStellarService =
        service.takeIf { pingBinder() } ?: throw IllegalStateException("Stellar service is not running")

    var daemonEnabled: Boolean
        get() = requireService().isDaemonEnabled
        set(value) = requireService().setDaemonEnabled(value)

    fun isShizukuCompatEnabled(): Boolean = requireService().isShizukuCompatEnabled

    fun setShizukuCompatEnabled(value: Boolean) = requireService().setShizukuCompatEnabled(value)
}
