/*
 * Tests the log paging functions loadLogsInitial and loadMoreLogs under Robolectric, with an
 * in-memory Room database and a StellarService bound through Stellar.onBinderReceived. The test
 * class owns the Compose states those functions read and write: the shown page, the full list, the
 * loading flags and hasMore. Each call gets the same states, so every load continues from what the
 * previous one left. The loaders run as coroutines on Dispatchers.Main, and onMain steps the
 * paused main looper until each job ends. The last test opens ManagerActivity's logs screen with
 * no service bound and looks for rows the starter saved.
 */
package roro.stellar.manager.ui.features.manager

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import roro.stellar.Stellar
import roro.stellar.manager.R
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.db.LogEntity
import roro.stellar.server.StellarService
import roro.stellar.server.util.Logger
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LogsTest {
    /**
     * The rule launches no activity of its own; the last test starts ManagerActivity with
     * ActivityScenario, and the rule only finds nodes in it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The loaders run on the main dispatcher under onMain, and Room rejects main-thread queries
     * unless allowMainThreadQueries is set.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    private val logs = mutableStateOf<List<LogRow>>(emptyList())
    /**
     * After loadFirst with the service bound, this holds all 120 service lines. It is null again
     * once only saved database rows are being paged.
     */
    private val all = mutableStateOf<List<LogRow>?>(null)
    private val isLoading = mutableStateOf(false)
    private val isLoadingMore = mutableStateOf(false)
    /**
     * It starts true; the asserts expect it to turn false once the last row is in logs.
     */
    private val hasMore = mutableStateOf(true)

    @After
    fun tearDown() {
        // Unbinding here keeps a service bound in one test from answering in the next.
        Stellar.onBinderReceived(null)
    }

    /** Runs [block] on the main thread's dispatcher, working the looper until it ends. */
    private fun onMain(block: suspend () -> Unit) {
        // Under Robolectric the main looper is paused, so the job only advances when idleFor runs
        // its queue. The loop has no timeout: a job that never completes hangs the test.
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short sleep gives threads other than main time to post their results before the
            // next looper step.
            Thread.sleep(2)
        }
    }

    /**
     * With a page size of 50, the first call yields rows 0..49.
     */
    private fun loadFirst() = onMain { loadLogsInitial(50, isLoading, hasMore, all, db, logs, app) }
    private fun loadMore() = onMain { loadMoreLogs(50, isLoadingMore, logs, db, all, hasMore) }

    @Test
    fun pagesTheServiceLogsInMemoryThenTheSavedRows() {
        val service = StellarService(app, app.getDir("logs-test", 0))
        Stellar.onBinderReceived(service)
        Logger.clearLogs()
        // 120 lines paged by 50: the first load gives 50 rows, then 100, then 120. So two loadMore
        // calls reach the end and clear hasMore.
        repeat(120) { Logger.i("service line $it") }
        loadFirst()
        assertEquals(50, logs.value.size)
        assertEquals(120, all.value!!.size)
        loadMore()
        loadMore()
        assertEquals(120, logs.value.size)
        assertTrue(logs.value.last().text.endsWith("service line 119"))
        assertFalse(hasMore.value)

        // Once the service has exited, loadFirst reads the database instead, and all stays null.
        service.exit()
        // 60 saved rows: the first page holds rows 0..49 and hasMore stays true. loadMore adds
        // rows 50..59; that is fewer than 50, so hasMore turns false.
        repeat(60) { db.logDao().insert(LogEntity(it.toLong(), "saved line $it")) }
        loadFirst()
        assertNull(all.value)
        assertEquals((0 until 50).map { "saved line $it" }, logs.value.map { it.text })
        assertTrue(hasMore.value)
        loadMore()
        assertEquals(LogRow(59, "saved line 59"), logs.value.last())
        assertFalse(hasMore.value)
    }

    @Test
    fun aFailingFetchShowsTheToastAndStopsLoading() {
        // a service that answers pings but dies on the call
        Stellar.onBinderReceived(object : android.os.Binder() {
            // Every transaction throws DeadObjectException. loadFirst must put that message into
            // the load_logs_failed toast and reset isLoading.
            override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int): Boolean =
                throw android.os.DeadObjectException("service died")
        })
        loadFirst()
        assertEquals(app.getString(R.string.load_logs_failed, "service died"), ShadowToast.getTextOfLatestToast())
        assertFalse(isLoading.value)
    }

    @Test
    fun logsScreenShowsTheStarterOutputSavedInOrderWithoutTheService() {
        val saved = AppDatabase.get(app)
        val offMain = java.util.concurrent.Executors.newSingleThreadExecutor()
        // AppDatabase.get is the shared app database, not the in-memory one. It is cleared on a
        // worker thread so the query is not on the main thread.
        offMain.submit { saved.logDao().clear() }.get() // rows that other tests' starters saved
        val printed = (1..40).map { "starter line $it" }
        // In root mode, addOutputLine saves each line to the database off the test thread, so the
        // loop polls for up to 10 seconds until all 40 are there.
        val starter = StarterViewModel(app, true, null, -1, false)
        printed.forEach(starter::addOutputLine)
        val end = System.currentTimeMillis() + 10_000
        // A page of 1000 covers every saved line, and it must come back in the printed order.
        val savedLines = { offMain.submit<List<String>> { saved.logDao().getPage(1000, 0).map { it.line } }.get() }
        while (savedLines().size < printed.size) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        assertEquals(printed, savedLines())
        // No service is bound here, so the logs screen has to show the saved rows.
        ActivityScenario.launch<ManagerActivity>(ManagerActivity.createLogsIntent(app)).use {
            // waitUntil retries assertExists until the node appears or 5 seconds pass.
            compose.waitUntil(5000) { runCatching { compose.onNodeWithText("starter line 1").assertExists() }.isSuccess }
        }
    }
}
