/*
 * Shows the bundled licenses text, read from a raw resource, full-screen as scrolling monospace
 * text under a top bar; the back button finishes the activity and the copy button puts the whole
 * text on the clipboard.
 */
package roro.stellar.manager.ui.features.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import roro.stellar.manager.R
import roro.stellar.manager.ui.theme.AppSpacing
import roro.stellar.manager.ui.theme.StellarTheme

/** The licenses of the libraries the app uses (res/raw/open_source_licenses), with a copy button. */
class OpenSourceLicensesActivity : ComponentActivity() {
    /**
     * The opt-in is needed for TopAppBar, which Material 3 marks experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole resource is read once, on the main thread, before setContent; use closes the
        // reader even if readText throws, and the same String feeds both the Text and the copy
        // action.
        val text = resources.openRawResource(R.raw.open_source_licenses).bufferedReader().use { it.readText() }
        setContent {
            StellarTheme {
                // Scaffold's padding comes before verticalScroll so the scrolling area starts
                // below the top bar, while the spacing padding after it sits inside the scrolled
                // content and moves with the text.
                Scaffold(topBar = {
                    TopAppBar(
                        title = ComposableSingletonsOpenSourceLicensesActivity.openSourceLicensesTitle,
                        navigationIcon = { IconButton(::finish, content = ComposableSingletonsOpenSourceLicensesActivity.backIcon) },
                        actions = { IconButton({ copy(text) }, content = ComposableSingletonsOpenSourceLicensesActivity.copyIcon) }
                    )
                }) { padding ->
                    Text(
                        text, Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(AppSpacing.screenHorizontalPadding),
                        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

    private fun copy(text: String) {
        // The clip is labelled with the localized licenses title; if getSystemService returns no
        // ClipboardManager, the ?. skips the copy.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.open_source_licenses), text))
        Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }
}
