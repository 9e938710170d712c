/*
 * Holds app-wide look settings: the start page, saved in SharedPreferences and exposed as Compose
 * state, the shared shapes, and a Material theme that follows the system dark mode.
 */
package roro.stellar.manager.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

enum class StartPage { HOME, APPS }

/** The saved appearance settings: the tab the app opens on. */
object ThemePreferences {
    private const val PREFS = "theme"
    private const val KEY_START_PAGE = "start_page"
    private var context: Context? = null
    val startPage: MutableState<StartPage> = mutableStateOf(StartPage.HOME)

    fun initialize(context: Context) {
        // Only the application context is kept, so no activity is held by this object.
        this.context = context.applicationContext
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_START_PAGE, null)
        // A missing or unknown saved name falls back to HOME.
        startPage.value = StartPage.entries.firstOrNull { it.name == saved } ?: StartPage.HOME
    }

    fun setStartPage(page: StartPage) {
        startPage.value = page
        // Before initialize the context is null and only the state changes; apply writes the
        // preference in the background.
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY_START_PAGE, page.name)?.apply()
    }
}

class AppShapes(val cardMedium: Shape, val iconSmall: Shape)

object AppShape {
    /**
     * Cards use 16 dp corners and small icons use 10 dp.
     */
    val shapes = AppShapes(cardMedium = RoundedCornerShape(16.dp), iconSmall = RoundedCornerShape(10.dp))
}

@Composable
fun StellarTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)
}
