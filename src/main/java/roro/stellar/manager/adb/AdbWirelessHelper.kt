package roro.stellar.manager.adb

import android.content.Context
import dadb.AdbKeyPair
import dadb.Dadb
import hoststubs.AdbPairingClient
import java.io.File

/** The app's ADB client for wireless debugging: its key pair, the connection and pairing. */
class AdbWirelessHelper(context: Context) {
    private val privateKey = File(context.filesDir, "adb/adbkey")
    private val publicKey = File(context.filesDir, "adb/adbkey.pub")

    private val keyPair: AdbKeyPair by lazy {
        if (!privateKey.isFile || !publicKey.isFile) {
            privateKey.parentFile?.mkdirs()
            AdbKeyPair.generate(privateKey, publicKey)
        }
        AdbKeyPair.read(privateKey, publicKey)
    }

    fun connect(host: String, port: Int): Dadb = Dadb.create(host, port, keyPair, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)

    /** Whether the device already trusts this app's key (it was paired before). */
    fun hasAdbPermission(host: String, port: Int): Boolean = try {
        connect(host, port).use { it.shell("echo ok").exitCode == 0 }
    } catch (e: Exception) {
        false
    }

    /** Pairs this app's key with the device through its pairing port and the code it shows. */
    fun pair(host: String, port: Int, code: String) {
        keyPair // makes the key files on first use, so the public key can be read
        AdbPairingClient.pair(host, port, code, publicKey.readText())
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5000
        const val SOCKET_TIMEOUT_MS = 30000
    }
}
