/*
 * Holds the fixed composable pieces of the apps screen: toolbar icons, a bold title, two grid
 * section headers, and a label and an icon for each of ask, allow and deny. Each value is built
 * once, when the object is first accessed, and then reused, so every use gets the same instance
 * instead of a new lambda. Most entries are wrapped with composableLambdaInstance and cast to the
 * Composer-and-Int function shape that composable slots take. The two grid headers go through
 * erased instead, so they keep their three-argument shape with the grid item scope as receiver.
 */
package roro.stellar.manager.ui.features.apps

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import roro.stellar.manager.R

/**
 * The grid item lambdas below are the compiler's own composable lambdas: wrapping them again in
 * composableLambdaInstance fails when called, because the wrapper's "as" on the function type
 * checks the arity that the inner one reports first (2, not 3). They are cast without that check.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> erased(lambda: Any): T = lambda as T

// Shared, non-capturing composable lambdas used by the apps screen, each keyed by a fixed group key.
object ComposableSingletonsAppsScreen {
  /**
   * The false argument is the tracked flag, so the wrapper does not record recompose scopes; the
   * body reads no changing state, only a fixed icon. A null contentDescription keeps the icon out
   * of accessibility announcements, so any spoken label must come from the control around it.
   */
  internal val closeSearchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1824671498, false, @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
  }) as Function2<Composer, Int, Unit>

  /**
   * Uses the same Checklist icon as emptyListIcon, but each has its own key, so the two stay
   * separate groups in composition.
   */
  internal val selectModeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-467935619, false, @Composable {
    Icon(imageVector = Icons.Default.Checklist, contentDescription = null)
  }) as Function2<Composer, Int, Unit>

  /**
   * Only the bold weight is set here; size and color come from the text style the surrounding slot
   * provides.
   */
  internal val authorizedAppsTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-325700740, false, @Composable {
    Text(text = stringResource(R.string.authorized_apps), fontWeight = FontWeight.Bold)
  }) as Function2<Composer, Int, Unit>

  internal val searchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1711452839, false, @Composable {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }) as Function2<Composer, Int, Unit>

  internal val emptyListIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-503036414, false, @Composable {
    Icon(imageVector = Icons.Default.Checklist, contentDescription = null)
  }) as Function2<Composer, Int, Unit>

  /**
   * The scope parameter is ignored; it exists only so the lambda fits the grid item content shape
   * of LazyGridItemScope, Composer and Int.
   */
  internal val adbShieldAppsHeader: Function3<LazyGridItemScope, Composer, Int, Unit> = (@Composable { _: LazyGridItemScope ->
    val text: String = stringResource(R.string.adb_shield_apps)
    // Uses the primary color with 8.dp above and below, while shizukuCompatAppsHeader uses the
    // secondary color and a 16.dp top gap to set it apart from the items before it.
    Text(text = text, modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
  }).let { erased<Function3<LazyGridItemScope, Composer, Int, Unit>>(it) }

  internal val shizukuCompatAppsHeader: Function3<LazyGridItemScope, Composer, Int, Unit> = (@Composable { _: LazyGridItemScope ->
    val text: String = stringResource(R.string.shizuku_compat_apps)
    Text(text = text, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
  }).let { erased<Function3<LazyGridItemScope, Composer, Int, Unit>>(it) }

  /**
   * From here on each icon is fixed at 22.dp, whereas the earlier toolbar icons keep the default
   * size of Icon.
   */
  internal val selectAllIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1541099199, false, @Composable {
    Icon(imageVector = Icons.Default.SelectAll, contentDescription = null, modifier = Modifier.size(22.dp))
  }) as Function2<Composer, Int, Unit>

  internal val exitSelectModeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(878143656, false, @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(22.dp))
  }) as Function2<Composer, Int, Unit>

  /**
   * Ask, allow and deny each come as a labelMedium text plus a 22.dp icon, held as separate values
   * so each can be placed on its own.
   */
  internal val askLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(775898454, false, @Composable {
    Text(text = stringResource(R.string.permission_ask), style = MaterialTheme.typography.labelMedium)
  }) as Function2<Composer, Int, Unit>

  /**
   * HelpOutline comes from the AutoMirrored set, so it flips in right-to-left layouts, unlike the
   * Default icons around it.
   */
  internal val askIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-878039051, false, @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.HelpOutline, contentDescription = null, modifier = Modifier.size(22.dp))
  }) as Function2<Composer, Int, Unit>

  internal val allowLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1288762751, false, @Composable {
    Text(text = stringResource(R.string.permission_allow), style = MaterialTheme.typography.labelMedium)
  }) as Function2<Composer, Int, Unit>

  internal val allowIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(992719966, false, @Composable {
    Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp))
  }) as Function2<Composer, Int, Unit>

  /**
   * The deny text is read through stringResource on each composition, so it follows the current
   * locale like the other labels.
   */
  internal val denyLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(22886366, false, @Composable {
    Text(text = stringResource(R.string.permission_deny), style = MaterialTheme.typography.labelMedium)
  }) as Function2<Composer, Int, Unit>

  internal val denyIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-273156419, false, @Composable {
    Icon(imageVector = Icons.Default.Block, contentDescription = null, modifier = Modifier.size(22.dp))
  }) as Function2<Composer, Int, Unit>
}
