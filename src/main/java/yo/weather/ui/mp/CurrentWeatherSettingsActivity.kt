/*
 * Shows a settings screen whose single RecyclerView lists a feed section and a station section,
 * and rebuilds that list from a view model whenever the view model reports a change. initHost
 * connects the view model's callbacks (title, load state, messages, dialogs, navigation,
 * scrolling) to activity methods, and the adapter's callbacks (clicks, selection, refresh, retry,
 * license) back to the view model. User input therefore goes adapter, then activity, then view
 * model, and results come back as dialogs, intents or a call to refreshItems. Click positions from
 * the adapter are global list positions, turned into section indexes by subtracting the position
 * of the section's header. The title observer lives from initHost until onBeforeDestroy, and the
 * license flag is checked again on every start.
 */
package yo.weather.ui.mp

import logging.Log
import i18n.Localizer
import insets.EdgeToEdge
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundles.bundleToMap
import bundles.mapToBundle
import app.host.TaskHostActivity
import links.ExternalLinks
import state.DialogState
import state.NavigationState
import state.ResultData
import state.SubmitStatus
import ui.ProviderItemAdapter
import ui.R
import ui.Stage
import result.ResultHelper
import settings.CurrentWeatherSettingsViewModel
import settings.ErrorItem
import settings.HeaderItem
import settings.ListItem
import settings.SlideMath
import settings.WaveTask
import time.units.DelegateFactory
import params.Params
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

/**
 * Declared open so it can be subclassed; the base host receives the async access built by YoModel.
 */
open class CurrentWeatherSettingsActivity : TaskHostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Recomputed on every access by casting the RecyclerView's adapter, so it is usable only after
     * initHost has assigned the adapter; before that the cast of a null adapter throws.
     */
    private val providerAdapter: ProviderItemAdapter
        get() = recyclerView.adapter as ProviderItemAdapter
    /**
     * Looked up on each access, which requires setContentView to have run first.
     */
    private val recyclerView: RecyclerView
        get() = findViewById(R.id.recycler)

    /**
     * Kept in a field so the very same instance can be removed in onBeforeDestroy; an observer
     * added with observeForever is not tied to the activity lifecycle and stays registered until
     * removed.
     */
    private val titleObserver: (String) -> Unit = { setTitleText(it) }

    override fun initHost(bundle: Bundle?) {
        setContentView(R.layout.current_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Records the license state at creation so onStart can detect a later change.
        unlimited = YoModel.licenseManager.isUnlimited
        viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.title().observeForever(titleObserver)
        viewModel.setOnItemClicked { onItemClicked(it) }
        viewModel.setOnLoadStateChanged { onLoadStateChanged(it) }
        viewModel.setOnMessageChanged { onMessageChanged(it) }
        viewModel.setOnUrlClicked { onUrlClicked(it) }
        viewModel.setOnMapRequested { onMapRequested(it) }
        viewModel.setOnScrollToItem { onScrollToItem(it) }
        viewModel.setOnSupportRequested { onSupportRequested() }
        viewModel.setOnConfirmRequested { onConfirmRequested(it) }
        viewModel.setOnFinish { onFinishRequested() }
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The lambdas capture this local adapter instead of going through the getter.
        val providerAdapter = ProviderItemAdapter()
        providerAdapter.onStationPositionClicked = { onStationPositionClicked(providerAdapter, it) }
        providerAdapter.setOnStationHeaderClicked { onStationHeaderClicked(providerAdapter, it) }
        providerAdapter.setOnItemSelected { onStationSelected(it) }
        providerAdapter.setOnRefreshRequested { onRefreshRequested() }
        providerAdapter.setOnRetryRequested { onRetryRequested(it) }
        providerAdapter.setOnLicenseChanged { onLicenseChanged(it) }
        recyclerView.adapter = providerAdapter
        // Intent extras become Params; with no extras the view model receives null. This runs
        // before the items-changed callback is set and before the first list build.
        viewModel.setArguments(intent.extras?.let { Params(bundleToMap(it)) })
        viewModel.setOnItemsChanged { onRefreshItems() }
        // Fills the list once; later rebuilds arrive through the items-changed callback.
        refreshItems()
        EdgeToEdge.enable(findViewById(android.R.id.content))
    }

    override fun onBeforeDestroy() {
        viewModel.title().removeObserver(titleObserver)
        providerAdapter.items.clear()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onItemClicked(item: ListItem) {
        providerAdapter.selectItem(item)
    }

    private fun onFinishRequested() {
        finish()
    }

    // Positions are counted from the header that precedes each section
    private fun onStationPositionClicked(adapter: ProviderItemAdapter, itemPosition: Int) {
        // Example with the feed header at 0 and three feed items: position 2 gives feedPosition 1,
        // the second feed item. Position 5 gives feedPosition 4, which is past the feed, so the
        // station section is tried. checkNotNull throws if a header is null.
        val stationHeaderPosition = adapter.positionOf(checkNotNull(viewModel.feedHeader()))
        var feedPosition = itemPosition - (stationHeaderPosition + 1)
        if (feedPosition < viewModel.feedItems().size) {
            val item = viewModel.feedItems()[feedPosition]
            viewModel.onFeedItemClicked(item)
            return
        }
        val stationHeaderPosition2 = adapter.positionOf(checkNotNull(viewModel.stationHeader()))
        var stationPosition = itemPosition - (stationHeaderPosition2 + 1)
        // Positions past both sections, such as the footer, fall through with no action.
        if (stationPosition < viewModel.stationItems().size) {
            val item = viewModel.stationItems()[stationPosition]
            viewModel.onStationItemClicked(item)
        }
    }

    private fun onStationHeaderClicked(adapter: ProviderItemAdapter, globalPosition: Int) {
        val headerPosition = adapter.positionOf(checkNotNull(viewModel.stationHeader()))
        // positionOf gives -1 when the station header is not in the list, which is the case while
        // loading, after an error, or when there are no stations.
        if (headerPosition == -1) {
            Log.err(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
            return
        }
        // Example: header at 4 and global position 6 give station index 1.
        var position = globalPosition - (headerPosition + 1)
        if (position < 0) {
            error("Unexpected stationPosition = $position")
        }
        // Records the sizes and positions with Log.putInt before throwing, so the failure carries
        // that context.
        if (position > viewModel.stationItems().size - 1) {
            Log.putInt("stationItems.size", viewModel.stationItems().size)
            Log.putInt("stationHeaderPosition", headerPosition)
            Log.putInt("globalPosition", globalPosition)
            throw IllegalStateException("position > stationItems.size - 1")
        }
        val item = viewModel.stationItems()[position]
        viewModel.onStationHeaderItemClicked(item)
    }

    private fun onStationSelected(item: ListItem) {
        // Only SlideMath items reach the view model; any other selection is ignored.
        if (item is SlideMath) {
            viewModel.onStationSelected(item)
        }
    }

    /**
     * License state as of the last check in initHost or onStart.
     */
    private var unlimited = false

    private fun onRefreshRequested() {
        viewModel.onRefresh()
    }

    private fun onRetryRequested(position: Int) {
        viewModel.onRetry()
    }

    private fun onLicenseChanged(item: HeaderItem) {
        viewModel.onLicenseChanged()
    }

    private fun onRefreshItems() {
        refreshItems()
    }

    private fun onLoadStateChanged(loadState: DialogState) {
        handleLoadState(loadState)
    }

    private fun onMessageChanged(message: String) {
        showMessageDialog(message)
    }

    private fun onUrlClicked(url: String) {
        ExternalLinks.open(this, Uri.parse(url))
    }

    private fun onMapRequested(navigation: NavigationState) {
        startMapActivity(navigation)
    }

    private fun onScrollToItem(item: ListItem) {
        scrollToItem(item)
    }

    private fun onSupportRequested() {
        showSupport()
    }

    private fun onConfirmRequested(state: DialogState) {
        showConfirm(state)
    }

    private fun showSupport() {
        Stage.showSupport(this)
    }

    private fun showConfirm(state: DialogState) {
        // Confirming runs the state's primary action; nothing is passed for other buttons.
        Stage.showConfirm(this, state.message) {
            invokeFirstAction(state)
        }
    }

    private fun invokeFirstAction(state: DialogState) {
        // A null action is skipped by the safe call, so a missing action just does nothing.
        state.primaryAction?.invoke()
    }

    private fun invokePrimaryAction(state: DialogState) {
        state.primaryAction?.invoke()
    }

    private fun invokeSecondaryAction(state: DialogState) {
        state.secondaryAction?.invoke()
    }

    private fun invokeTertiaryAction(state: DialogState) {
        state.tertiaryAction?.invoke()
    }

    private fun setTitleText(title: String) {
        setTitle(title)
    }

    private fun scrollToItem(item: ListItem) {
        // A negative position means the item is not in the list, so no scroll happens; otherwise
        // the item is placed at the top with zero offset.
        var position = providerAdapter.positionOf(item)
        if (position < 0) return
        (recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    private fun handleLoadState(state: DialogState) {
        // The three lambdas map in order to the primary, secondary and tertiary actions; each
        // action that is null is a no-op.
        Stage.showActions(
            this,
            state.message,
            { invokePrimaryAction(state) },
            { invokeSecondaryAction(state) },
            { invokeTertiaryAction(state) }
        )
    }

    private fun showMessageDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes calls confirmDialog and No calls dismissDialog on the view model; both button labels
        // go through Localizer.
        builder.setPositiveButton(Localizer.translate("Yes"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                onDialogPositive(dialog, which)
            }
        })
        builder.setNegativeButton(Localizer.translate("No"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                onDialogNegative(dialog, which)
            }
        })
        builder.create().show()
    }

    private fun onDialogPositive(dialog: DialogInterface?, which: Int) {
        viewModel.confirmDialog()
    }

    private fun onDialogNegative(dialog: DialogInterface?, which: Int) {
        viewModel.dismissDialog()
    }

    private fun refreshItems() {
        DelegateFactory.reset()
        val loadState = viewModel.status()
        val items = providerAdapter.items
        // The list is always rebuilt from scratch: feed header and feed items first, then by
        // status. PROGRESS adds one loading row; ERROR adds stations, footer and a retry row
        // without a station header; otherwise the station header and stations appear only when
        // stations exist, followed by the footer.
        items.clear()
        items.add(viewModel.feedHeader())
        items.addAll(viewModel.feedItems())
        val stationItems = viewModel.stationItems()
        // Status is compared by identity, so only these exact instances pick the loading or error
        // layout.
        if (loadState === SubmitStatus.PROGRESS) {
            items.add(ListItem(WaveTask.TYPE_LOADING))
        } else if (loadState === SubmitStatus.ERROR) {
            items.addAll(stationItems)
            items.add(viewModel.footer())
            val errorItem =
                ErrorItem(Localizer.translate("Retry"), Localizer.translate("Error"))
            items.add(errorItem)
        } else {
            if (viewModel.stationItems().isEmpty()) {
                items.add(viewModel.footer())
            } else {
                items.add(viewModel.stationHeader())
                items.addAll(stationItems)
                items.add(viewModel.footer())
            }
        }
        // Redraws the whole list, since items were replaced rather than diffed.
        providerAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results return here, so neither the view model nor super sees them.
        if (resultCode != RESULT_OK) return
        // Wraps the request and result codes, then attaches the returned intent data before
        // handing it to the view model.
        val result = ResultData(requestCode, resultCode)
        ResultHelper.attach(result, data)
        viewModel.onActivityResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The view model gets the first chance; true means it consumed the press. Toolbar
        // navigation also passes through here.
        if (viewModel.consumeBackPress()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Returns early while isResourcesReady is false, so the adapter is not touched then.
        if (!isResourcesReady) return
        // If the license changed while the screen was away, the flag is updated and every row is
        // redrawn.
        if (unlimited != YoModel.licenseManager.isUnlimited) {
            unlimited = YoModel.licenseManager.isUnlimited
            providerAdapter.notifyDataSetChanged()
        }
    }

    private fun startMapActivity(navigation: NavigationState) {
        // Only the stations map request (code 11) is handled here
        if (navigation.requestCode != 11) return
        val intent = Intent(this, StationsMapActivity::class.java)
        // Missing params or a failed bundle conversion end the call without starting the map; a
        // started map reports back through onActivityResult under the same request code.
        val currentLocationDelta = navigation.params?.toMap() ?: return
        val bundle = mapToBundle(currentLocationDelta) ?: return
        intent.putExtras(bundle)
        startActivityForResult(intent, navigation.requestCode)
    }
}
