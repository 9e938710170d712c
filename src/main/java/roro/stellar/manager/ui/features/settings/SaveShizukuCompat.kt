/*
 * Stores the flag under the key shizukuCompat as the text "true" or "false" through configDao.
 */
package roro.stellar.manager.ui.features.settings

import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.db.ConfigEntity

internal suspend fun saveShizukuCompat(db: AppDatabase, newValue: Boolean) {
    db.configDao().set(ConfigEntity("shizukuCompat", newValue.toString()))
}
