/*
 * Holds fixed composable lambdas for the open-source licenses screen: a bold title, back and copy
 * icons with localized content descriptions, and a row showing a document icon beside a title and
 * subtitle. Each one is a property of a singleton object. The lambda is built once, so every
 * reference returns the same instance. None takes parameters. All text comes from string
 * resources, so it follows the active locale.
 */
package roro.stellar.manager.ui.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import roro.stellar.manager.R
import roro.stellar.manager.ui.theme.AppShape

internal object ComposableSingletonsOpenSourceLicensesActivity {

    val openSourceLicensesTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.open_source_licenses),
            fontWeight = FontWeight.Bold,
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, stringResource(R.string.copy))
    }

    /**
     * The row has 14dp padding on every side. Inside it sit a 36dp icon badge, a 12dp gap and a
     * text column. All three are centred vertically, so the badge lines up with the middle of the
     * two text lines.
     */
    val openSourceLicenseItem: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge is clipped to the iconSmall shape before the background is drawn. Because
            // of that order, the 70%-alpha surface colour fills only the clipped shape, not the
            // full 36dp square.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(AppShape.shapes.iconSmall)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // The 20dp icon is centred in the 36dp box, which leaves 8dp on each side. Its
                // content description is null because the text beside it already names the row.
                Icon(
                    imageVector = Icons.Default.Description,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(Modifier.size(12.dp))
            // spacedBy(2.dp) adds space only between children, so the single gap falls between the
            // title and the subtitle.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // This uses the same string resource as the screen title, so the row and the
                // screen it opens show the same label.
                Text(
                    text = stringResource(R.string.open_source_licenses),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = stringResource(R.string.open_source_licenses_subtitle),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
