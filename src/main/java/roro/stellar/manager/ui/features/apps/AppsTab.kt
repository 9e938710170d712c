/*
 * Draws the Apps screen from AppsViewModel state: a searchable top bar, and a grid of app cards
 * split into the service's own apps and compat-layer apps. While select mode is on, a bottom bar
 * of batch flag buttons appears. Icons and labels come from shared lambdas in
 * ComposableSingletonsAppsScreen, drawn through Show. The list reloads on each resume, and every
 * flag change, single or batch, goes through the view model, which reloads after it.
 */
package roro.stellar.manager.ui.features.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import roro.stellar.StellarApiConstants
import roro.stellar.manager.R
import roro.stellar.manager.domain.apps.AppItem
import roro.stellar.manager.domain.apps.AppsViewModel
import roro.stellar.manager.ui.components.IconContainer
import roro.stellar.manager.ui.components.LocalScreenConfig
import roro.stellar.manager.ui.components.StellarSegmentedSelector
import roro.stellar.manager.ui.theme.AppShape
import roro.stellar.manager.ui.theme.AppSpacing
import roro.stellar.manager.ui.features.apps.ComposableSingletonsAppsScreen as Singletons

/** Draws one of the screen's shared composable lambdas. */
@Composable
private fun Function2<Composer, Int, Unit>.Show() = invoke(currentComposer, 0)

/**
 * This list sets the segment order of each card's selector (ask, allow, deny); AppRow's label map
 * must hold every value listed here.
 */
private val FLAGS = listOf(StellarApiConstants.FLAG_ASK, StellarApiConstants.FLAG_ALLOW, StellarApiConstants.FLAG_DENY)

/** The apps that use the service, under the service's own and the compat layer's headers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppsScreen(topAppBarState: TopAppBarState, appsViewModel: AppsViewModel) {
    // The four view model flows are collected, so a change to any of them recomposes the screen.
    val apps by appsViewModel.apps.collectAsState()
    val query by appsViewModel.query.collectAsState()
    val selected by appsViewModel.selected.collectAsState()
    val selectMode by appsViewModel.selectMode.collectAsState()
    // Whether the title shows the search field; it is held only in composition, so it resets when
    // the screen leaves composition, unlike the query held by the view model.
    var searching by remember { mutableStateOf(false) }
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(topAppBarState)
    // Filtering runs on every recomposition, and its result feeds both the sections and
    // select-all.
    val visible = appsViewModel.filter(apps, query)
    // partition keeps the sorted order inside each part; for example, three apps with one shizuku
    // entry give one compat app and two own apps.
    val (compat, own) = visible.partition(appsViewModel::isCompat)
    // Reloads each time the screen resumes, so flags changed elsewhere show on return; nothing
    // needs to happen on pause.
    LifecycleResumeEffect(Unit) {
        appsViewModel.load()
        onPauseOrDispose { }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    if (searching) OutlinedTextField(
                        query, { appsViewModel.query.value = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.search_apps)) },
                        leadingIcon = { Singletons.searchIcon.Show() }, singleLine = true
                    ) else Singletons.authorizedAppsTitle.Show()
                },
                actions = {
                    if (searching) IconButton({ searching = false; appsViewModel.query.value = "" }) { Singletons.closeSearchIcon.Show() }
                    else IconButton({ searching = true }, Modifier.testTag("search")) { Singletons.searchIcon.Show() }
                    IconButton({ appsViewModel.setSelectMode(!selectMode) }, Modifier.testTag("select")) { Singletons.selectModeIcon.Show() }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {
            if (selectMode) BottomAppBar {
                // Select-all covers only the apps the search leaves visible.
                IconButton({ appsViewModel.selectAll(visible) }, Modifier.testTag("selectAll")) { Singletons.selectAllIcon.Show() }
                // Leaving select mode here also clears the selection.
                IconButton({ appsViewModel.setSelectMode(false) }) { Singletons.exitSelectModeIcon.Show() }
                Spacer(Modifier.weight(1f))
                // The three batch buttons stay disabled while nothing is selected.
                BatchButton(selected.isNotEmpty(), { appsViewModel.applyToSelected(StellarApiConstants.FLAG_ASK) }, Singletons.askIcon, Singletons.askLabel)
                BatchButton(selected.isNotEmpty(), { appsViewModel.applyToSelected(StellarApiConstants.FLAG_ALLOW) }, Singletons.allowIcon, Singletons.allowLabel)
                BatchButton(selected.isNotEmpty(), { appsViewModel.applyToSelected(StellarApiConstants.FLAG_DENY) }, Singletons.denyIcon, Singletons.denyLabel)
            }
        }
    ) { padding ->
        if (apps.isEmpty()) {
            // The empty state checks the unfiltered list, so a search with no matches shows an
            // empty grid, not this hint.
            Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Singletons.emptyListIcon.Show()
                Text(stringResource(R.string.no_authorized_apps), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.no_authorized_apps_hint), style = MaterialTheme.typography.bodySmall)
            }
            // Returns from the content lambda so the grid below is not composed.
            return@Scaffold
        }
        // The column count comes from the nearest AdaptiveLayoutProvider, or is one without it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(LocalScreenConfig.current.gridColumns),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = AppSpacing.screenHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing)
        ) {
            // Each section is skipped whole when empty, so no header appears without rows.
            if (own.isNotEmpty()) {
                // Headers span the full line; they are three-argument lambdas, so they cannot use
                // Show and are called with the item scope.
                item(span = { GridItemSpan(maxLineSpan) }) { Singletons.adbShieldAppsHeader.invoke(this, currentComposer, 0) }
                // Item keys are uid/permission and unique across both sections, which lets the
                // grid keep item state when the list changes.
                items(own, key = { it.key }) { AppRow(it, appsViewModel, selectMode, it.key in selected) }
            }
            if (compat.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Singletons.shizukuCompatAppsHeader.invoke(this, currentComposer, 0) }
                items(compat, key = { it.key }) { AppRow(it, appsViewModel, selectMode, it.key in selected) }
            }
        }
    }
}

/**
 * A text button with an icon and a label from the shared lambdas, 4dp apart.
 */
@Composable
private fun BatchButton(enabled: Boolean, onClick: () -> Unit, icon: Function2<Composer, Int, Unit>, label: Function2<Composer, Int, Unit>) {
    TextButton(onClick, enabled = enabled) {
        icon.Show()
        Spacer(Modifier.width(4.dp))
        label.Show()
    }
}

@Composable
private fun AppRow(app: AppItem, appsViewModel: AppsViewModel, selectMode: Boolean, isSelected: Boolean) {
    // Maps each flag to its text for the selector; getValue throws on a flag outside this map.
    val labels = mapOf(
        StellarApiConstants.FLAG_ASK to stringResource(R.string.permission_ask),
        StellarApiConstants.FLAG_ALLOW to stringResource(R.string.permission_allow),
        StellarApiConstants.FLAG_DENY to stringResource(R.string.permission_deny),
    )
    // Tapping the card toggles selection only in select mode; otherwise the card ignores taps.
    Card(Modifier.fillMaxWidth().clickable(enabled = selectMode) { appsViewModel.toggle(app) }, shape = AppShape.shapes.cardMedium) {
        Column(Modifier.padding(AppSpacing.cardPadding), verticalArrangement = Arrangement.spacedBy(AppSpacing.dialogContentSpacing)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconContainer(Icons.Default.Android)
                Column(Modifier.weight(1f).padding(start = AppSpacing.iconTextSpacing)) {
                    Text(app.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(app.packageName, style = MaterialTheme.typography.bodySmall)
                }
                // The checkbox toggles the same selection as tapping the card.
                if (selectMode) Checkbox(isSelected, { appsViewModel.toggle(app) })
            }
            // The selector is disabled in select mode, and picking the current flag sends nothing
            // to the service.
            StellarSegmentedSelector(
                items = FLAGS,
                selectedItem = app.flag,
                onItemSelected = { if (it != app.flag) appsViewModel.setFlag(listOf(app), it) },
                itemLabel = { labels.getValue(it) },
                itemEnabled = { !selectMode }
            )
        }
    }
}
