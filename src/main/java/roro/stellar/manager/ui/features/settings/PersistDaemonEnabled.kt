/*
 * Saves the daemonEnabled flag as a string row in the app database, then sets it on the running
 * Stellar object. Each step runs on the IO dispatcher inside its own try block.
 */
package roro.stellar.manager.ui.features.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roro.stellar.Stellar
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.db.ConfigEntity

/**
 * 写入 daemonEnabled 到 db + 运行期即时生效。
 *
 * 把“写 db”和“运行期生效”放到 IO 线程执行；任一步抛出的异常都被忽略，不影响另一步。
 */
internal suspend fun persistDaemonEnabled(context: Context, newValue: Boolean) {
    try {
        // Getting the database happens on the caller's dispatcher; only the DAO write moves to IO.
        val db = AppDatabase.get(context)
        withContext(Dispatchers.IO) {
            // The flag is stored as the text "true" or "false", via Boolean.toString.
            db.configDao().set(ConfigEntity("daemonEnabled", newValue.toString()))
        }
    } catch (e: Exception) {
    }
    // This step runs even if the database step threw, so the runtime value can differ from the
    // stored one.
    try {
        withContext(Dispatchers.IO) { Stellar.daemonEnabled = newValue }
    } catch (e: Exception) {
    }
}
