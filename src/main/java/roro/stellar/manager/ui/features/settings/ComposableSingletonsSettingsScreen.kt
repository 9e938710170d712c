/*
 * Collects fixed composable lambdas for the settings screen: labels for a port number field,
 * button contents, and confirm, cancel and OK texts. Each one is built once as a property of a
 * singleton object. The lambdas with a RowScope receiver can only be placed in slots that provide
 * a RowScope, such as button content. Cancel and OK text comes from android.R platform strings
 * rather than the app's own resources. The three cancel entries are separate instances that render
 * identical text, and the two OK entries are the same.
 */
package roro.stellar.manager.ui.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import roro.stellar.manager.R

internal object ComposableSingletonsSettingsScreen {

    /**
     * No receiver, so these two labels suit plain composable slots rather than row content.
     */
    val portNumberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.port_number))
    }

    val portExampleLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.port_example))
    }

    val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.confirm))
    }

    /**
     * Shows an 18dp GitHub drawable, an 8dp gap, then a literal name that is not localized. The
     * 4dp vertical padding adds 8dp to the text's height.
     */
    val shizukuButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_github),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Shizuku", modifier = Modifier.padding(vertical = 4.dp))
    }

    /**
     * Uses the same layout as shizukuButtonContent and differs only in the literal text.
     */
    val stellarButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_github),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Stellar", modifier = Modifier.padding(vertical = 4.dp))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    /**
     * Unlike the nearby cancel and OK labels, this text comes from the app's own resources.
     */
    val bootGuideGoSettingsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.boot_start_guide_go_settings))
    }

    val cancelLabel2: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }

    val cancelLabel3: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    val okLabel2: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }
}
