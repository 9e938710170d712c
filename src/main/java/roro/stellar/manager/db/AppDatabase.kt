/*
 * Defines the Room database stellar.db with a key-value config table and an append-only log table,
 * and hands out one shared instance of it.
 */
package roro.stellar.manager.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/** A saved setting of the manager, as text. */
@Entity(tableName = "config")
data class ConfigEntity(@PrimaryKey val key: String, val value: String)

/** A saved line of the starter's output, for reading logs while the service does not run. */
@Entity(tableName = "logs")
data class LogEntity(val time: Long, val line: String, @PrimaryKey(autoGenerate = true) val id: Long = 0)

@Dao
interface ConfigDao {
    /**
     * REPLACE turns set into an upsert, so writing an existing key overwrites its value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun set(entity: ConfigEntity)

    /**
     * The column is quoted because key is an SQL keyword; an unknown key returns null.
     */
    @Query("SELECT value FROM config WHERE `key` = :key")
    fun get(key: String): String?
}

@Dao
interface LogDao {
    @Insert
    fun insert(entity: LogEntity)

    /**
     * Pages follow insertion order by id; for example, limit 50 with offset 100 returns rows 101
     * to 150.
     */
    @Query("SELECT * FROM logs ORDER BY id LIMIT :limit OFFSET :offset")
    fun getPage(limit: Int, offset: Int): List<LogEntity>

    @Query("DELETE FROM logs")
    fun clear()
}

@Database(entities = [ConfigEntity::class, LogEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun configDao(): ConfigDao

    abstract fun logDao(): LogDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * stops two threads from building two databases; the application context keeps no screen
         * alive.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "stellar.db").build().also { instance = it }
        }
    }
}
