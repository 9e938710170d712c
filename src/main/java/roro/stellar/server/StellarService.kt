/*
 * Serves IStellarService by routing each call to a helper: identity and version go to
 * ServiceInfoProvider, logs to LogManager, saved flags and switches to ConfigManager, and attach
 * records to ClientManager. Callers are identified by their binder uid and pid. A permission
 * request registers a pending confirmation and opens the manager's confirmation activity; the
 * answer comes back through dispatchPermissionConfirmationResult, which is ignored unless it
 * matches a pending request. main builds the service, publishes it as instance, hands its binder
 * to the manager's provider and blocks until exit.
 */
package roro.stellar.server

import android.app.ActivityThread
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import roro.stellar.StellarApiConstants
import roro.stellar.server.service.info.ServiceInfoProvider
import roro.stellar.server.service.info.VersionProvider
import roro.stellar.server.service.log.LogManager
import roro.stellar.server.service.permission.PendingPermissionConfirmations
import roro.stellar.server.service.permission.PermissionChecker
import roro.stellar.server.util.Logger
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The privileged service: joins the client, config, permission, info and log parts and serves
 * them through [IStellarService] to apps and the manager.
 */
class StellarService(private val context: Context, dataDir: File) : IStellarService.Stub() {

    val clientManager = ClientManager()
    /**
     * ConfigManager reads config.json in its constructor, so saved flags and switches are loaded
     * while this service is built.
     */
    val configManager = ConfigManager(File(dataDir, "config.json"))
    private val permissionChecker = PermissionChecker(clientManager, configManager)
    private val serviceInfo = ServiceInfoProvider(VersionProvider())
    private val logManager = LogManager(clientManager)
    /**
     * Counts from 1 to 0 once, in exit: that releases main's await and makes pingBinder return
     * false.
     */
    private val exited = CountDownLatch(1)

    override fun getVersion() = serviceInfo.getVersion()

    override fun getUid() = serviceInfo.getUid()

    override fun getSELinuxContext() = serviceInfo.getSELinuxContext()

    override fun getVersionName() = serviceInfo.getVersionName()

    override fun getVersionCode() = serviceInfo.getVersionCode()

    override fun attachApplication(packageName: String) {
        // The uid and pid come from Binder and the package name from the argument; a second attach
        // from the same process replaces the record.
        val client = clientManager.attach(Binder.getCallingUid(), Binder.getCallingPid(), packageName)
        Logger.i("Client attached: $packageName (uid=${client.uid}, pid=${client.pid})")
    }

    override fun checkSelfPermission(permission: String) =
        permissionChecker.checkSelfPermission(Binder.getCallingUid(), Binder.getCallingPid(), permission)

    override fun shouldShowRequestPermissionRationale() =
        permissionChecker.shouldShowRequestPermissionRationale(Binder.getCallingUid())

    override fun requestPermission(permission: String, requestCode: Int) {
        val uid = Binder.getCallingUid()
        val pid = Binder.getCallingPid()
        // An unattached caller gets IllegalStateException here, before anything is registered or
        // started.
        val client = clientManager.requireClient(uid, pid)
        // Registered before the activity starts, so an answer coming from it finds the pending
        // entry.
        PendingPermissionConfirmations.register(requestCode, uid, pid, permission)
        Logger.i("Permission $permission requested by ${client.packageName} (uid=$uid, code=$requestCode)")
        val intent = Intent().setComponent(ComponentName(MANAGER_PACKAGE, CONFIRMATION_ACTIVITY))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_UID, uid).putExtra(EXTRA_PID, pid).putExtra(EXTRA_REQUEST_CODE, requestCode)
            .putExtra(EXTRA_PERMISSION, permission).putExtra(EXTRA_PACKAGE, client.packageName)
        // startActivity runs under the service's own identity instead of the caller's; finally
        // restores the caller's identity even if it throws.
        val token = Binder.clearCallingIdentity()
        try {
            context.startActivity(intent)
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, permission: String, result: Int) {
        if (!PendingPermissionConfirmations.consume(requestCode, requestUid, requestPid, permission)) {
            Logger.w("Ignored answer for request $requestCode (uid=$requestUid): none pending")
            return
        }
        // The client may have detached by now: an allow-once answer is then dropped by the null
        // check, while always-allow or deny is still saved, with an empty package name.
        val client = clientManager.findClient(requestUid, requestPid)
        when (result) {
            StellarApiConstants.CONFIRM_ALLOW_ONCE -> client?.allowedMap?.put(permission, true)
            // CONFIRM_DENY saves FLAG_DENY and CONFIRM_ALWAYS_ALLOW saves FLAG_ALLOW for the uid;
            // any other result is only logged.
            StellarApiConstants.CONFIRM_ALWAYS_ALLOW, StellarApiConstants.CONFIRM_DENY -> configManager.update(
                requestUid, client?.packageName ?: "", permission,
                if (result == StellarApiConstants.CONFIRM_DENY) StellarApiConstants.FLAG_DENY else StellarApiConstants.FLAG_ALLOW
            )
        }
        Logger.i("Permission $permission for uid $requestUid answered with $result")
    }

    override fun getLogs(): List<String> = logManager.getLogs()

    override fun getLogsForCaller(): List<String> = logManager.getLogsForUid(Binder.getCallingUid()) ?: emptyList()

    override fun clearLogs() = logManager.clearLogs()

    override fun isDaemonEnabled() = configManager.daemonEnabled

    override fun setDaemonEnabled(enabled: Boolean) {
        // The ConfigManager setter writes the whole config file each time.
        configManager.daemonEnabled = enabled
    }

    override fun isShizukuCompatEnabled() = configManager.shizukuCompatEnabled

    override fun setShizukuCompatEnabled(enabled: Boolean) {
        configManager.shizukuCompatEnabled = enabled
    }

    /**
     * Builds a flat JSON array with one object per uid and permission. For example, with a saved
     * PERMISSION_STELLAR FLAG_ALLOW for uid 10123, one attached process of 10123 and two of 10200,
     * the array holds 10123 with FLAG_ALLOW and one 10200 entry with FLAG_ASK, since seen.add
     * returns false for each repeat.
     */
    override fun getApps(): String {
        val apps = JSONArray()
        val seen = mutableSetOf<Pair<Int, String>>()
        for (entry in configManager.all()) for ((permission, flag) in entry.permissions) {
            seen += entry.uid to permission
            apps.put(app(entry.uid, entry.packageName, permission, flag))
        }
        // Attached apps without a saved flag are listed as "ask", under the service's own permission.
        for (client in clientManager.clients) if (seen.add(client.uid to StellarApiConstants.PERMISSION_STELLAR)) {
            apps.put(app(client.uid, client.packageName, StellarApiConstants.PERMISSION_STELLAR, StellarApiConstants.FLAG_ASK))
        }
        return apps.toString()
    }

    private fun app(uid: Int, packageName: String, permission: String, flag: Int) =
        JSONObject().put("uid", uid).put("packageName", packageName).put("permission", permission).put("flag", flag)

    /**
     * Creates the entry if needed and saves at once, through the same path that always-allow and
     * deny answers use.
     */
    override fun setAppFlag(uid: Int, packageName: String, permission: String, flag: Int) {
        configManager.update(uid, packageName, permission, flag)
    }

    /** A stopped service answers no pings, as a dead process would. */
    override fun pingBinder() = exited.count > 0

    override fun exit() {
        Logger.i("Service exits")
        // instance is cleared only if it still points at this service, leaving any newer one in
        // place.
        if (instance === this) instance = null
        exited.countDown()
    }

    /**
     * The EXTRA_ keys are the names used by the confirmation intent and the binder bundle;
     * PROVIDER_URI is built from MANAGER_PACKAGE.
     */
    companion object {
        const val MANAGER_PACKAGE = "com.belvaro.hd"
        const val CONFIRMATION_ACTIVITY = "roro.stellar.manager.ui.features.permission.PermissionConfirmationActivity"
        const val PROVIDER_URI = "content://$MANAGER_PACKAGE.stellar"
        const val METHOD_SEND_BINDER = "sendBinder"
        const val EXTRA_BINDER = "binder"
        const val EXTRA_UID = "uid"
        const val EXTRA_PID = "pid"
        const val EXTRA_REQUEST_CODE = "requestCode"
        const val EXTRA_PERMISSION = "permission"
        const val EXTRA_PACKAGE = "packageName"

        /** The running service of this process, if any. */
        @Volatile
        var instance: StellarService? = null
            private set

        /** Started by the starter: runs the service until [exit], after handing its binder to the manager. */
        @JvmStatic
        fun main(args: Array<String>) {
            // When this process has no current application, the system context from systemMain is
            // used.
            val context: Context = ActivityThread.currentApplication() ?: ActivityThread.systemMain().systemContext
            val service = StellarService(context, context.getDir("stellar_server", Context.MODE_PRIVATE))
            instance = service
            Logger.i("Service started (uid=${service.uid}, version=${service.version})")
            try {
                // The binder goes to the manager in a Bundle through its content provider's call
                // method; a failure is only logged, and main still blocks.
                context.contentResolver.call(Uri.parse(PROVIDER_URI), METHOD_SEND_BINDER, null, Bundle().apply { putBinder(EXTRA_BINDER, service) })
            } catch (e: Exception) {
                Logger.e("Cannot hand the binder to the manager", e)
            }
            // main returns only after exit counts the latch down.
            service.exited.await()
        }
    }
}
