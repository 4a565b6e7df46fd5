/*
 * Hosts the weather settings screen: it builds the toolbar and layout, gets a
 * WeatherSettingsViewModel and lets that view model drive the screen through four observers that
 * draw property rows, switches, the bottom button and navigation to child screens. User actions
 * such as clicks, switch toggles and dialog answers go back to the view model. Results from child
 * screens reach the view model through selectItem. A result that arrives before initHost has run
 * is held and replayed there. Observers are attached in initHost and detached in onBeforeDestroy
 * before the view model is stopped.
 */
package yo.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import weather.WeatherFormatter
import app.host.LayoutIds
import app.host.ResourceIds
import app.host.TaskHostActivity
import i18n.Localizer
import payment.PaymentRepository3
import state.ButtonState
import state.DialogState
import state.NavigationState
import state.SwitchState
import viewmodel.WeatherSettingsViewModel
import viewmodel.PropertyState
import insets.WindowInsetsHelper
import viewutils.ViewUtils
import rs.core.event.EventListener
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

class WeatherSettingsActivity : TaskHostActivity(YoModel.buildAsyncAccess()) {

    private lateinit var viewModel: WeatherSettingsViewModel
    private var created = false
    /**
     * -1 means no result is waiting. Any other value is the request code of a child-screen result
     * that arrived before the screen was built.
     */
    private var pendingRequestCode = -1

    /**
     * One instance serves the properties, summaryProperties and headerProperties streams, so
     * onBeforeDestroy must remove this same instance from each of them.
     */
    private val propertyObserver = PropertyObserver()
    private val switchObserver = SwitchObserver()
    private val navigationObserver = NavigationObserver()
    private val buttonObserver = ButtonObserver()


    /**
     * Order matters here. The observers and dialog handlers are set before viewModel.start(), so
     * any state that start publishes is drawn. A deferred result is replayed only after start, so
     * the view model is running when selectItem is called.
     */
    override fun initHost(savedInstanceState: Bundle?) {
        created = true
        setContentView(LayoutIds.settings)
        val toolbar = findViewById<Toolbar>(ResourceIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }
        val actionBar = checkNotNull(supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = Localizer.translate("Weather")
        val viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel::class.java)
        this.viewModel = viewModel
        viewModel.properties.observe(propertyObserver)
        viewModel.summaryProperties.observe(propertyObserver)
        viewModel.navigation.observe(navigationObserver)
        viewModel.buttons.observe(buttonObserver)
        viewModel.switchA.observe(switchObserver)
        viewModel.switchB.observe(switchObserver)
        viewModel.switchC.observe(switchObserver)
        viewModel.headerProperties.observe(propertyObserver)
        viewModel.promptHandler = { handlePromptState(it) }
        viewModel.confirmHandler = { handleConfirmState(it) }
        viewModel.start()
        // This replays a result that onActivityResult deferred. For example, if the forecast
        // screen was opened with request code 2 and its result arrived before this point,
        // viewModel.selectItem(2) runs here.
        val pendingRequestCode = this.pendingRequestCode
        if (pendingRequestCode != -1) {
            forwardRequest(pendingRequestCode)
        }

        val view = findViewById<View>(android.R.id.content)
        WindowInsetsHelper.apply(view)
    }

    /**
     * Each of the eight observe calls in initHost has a matching removal here. Only then is the
     * view model stopped, and the base class teardown runs last.
     */
    override fun onBeforeDestroy() {
        viewModel.properties.removeObserver(propertyObserver)
        viewModel.summaryProperties.removeObserver(propertyObserver)
        viewModel.headerProperties.removeObserver(propertyObserver)
        viewModel.switchA.removeObserver(switchObserver)
        viewModel.switchB.removeObserver(switchObserver)
        viewModel.switchC.removeObserver(switchObserver)
        viewModel.navigation.removeObserver(navigationObserver)
        viewModel.buttons.removeObserver(buttonObserver)

        viewModel.stop()
        super.onBeforeDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When resources are not ready, the result is dropped without being stored. It is
        // therefore not replayed later.
        if (!isResourcesReady) return
        // Results that arrive before the screen is built are replayed from initHost.
        if (!created) {
            pendingRequestCode = requestCode
            return
        }
        forwardRequest(requestCode)
    }

    private fun forwardRequest(requestCode: Int) {
        viewModel.selectItem(requestCode)
    }

    /**
     * Maps the view model's item ids 0 to 5 to view ids. Switches and property rows both use this
     * mapping, so a given id always names the same view. Any other id throws
     * IllegalArgumentException.
     */
    private fun resourceIdFor(id: Int): Int {
        return when (id) {
            0 -> ResourceIds.item0
            1 -> ResourceIds.item1
            2 -> ResourceIds.item2
            3 -> ResourceIds.item3
            4 -> ResourceIds.item4
            5 -> ResourceIds.item5
            else -> throw IllegalArgumentException("Unknown id $id")
        }
    }

    /**
     * The checked-change listener is removed while the title, enabled flag and checked value are
     * applied, so setting isChecked from code does not call onSwitchToggled. A null isChecked
     * shows as unchecked. The new listener captures this switchState, so a later toggle reports
     * the most recent state.
     */
    private fun updateSwitch(switchState: SwitchState) {
        val view = findViewById<YoSwitch>(resourceIdFor(switchState.id))
        view.setOnCheckedChangeListener(null)
        view.text = switchState.title
        view.isEnabled = switchState.enabled
        view.setOnCheckedChangeListener(null)
        view.isChecked = switchState.isChecked == true
        view.setOnCheckedChangeListener { buttonView, isChecked ->
            onSwitchToggled(switchState, buttonView, isChecked)
        }
    }

    /**
     * Each update replaces the click listener, so a click always sends the id from the latest
     * state for that row.
     */
    private fun updateProperty(state: PropertyState) {
        log("WeatherSettingsActivity", "updateProperty: ${state.id}")
        val view = findViewById<PropertyView>(resourceIdFor(state.id))
        view.setTitle(state.title)
        view.setSummary(summaryOf(state))
        view.summaryView.maxLines = 3
        ViewUtils.setVisible(view, state.visible)
        view.setOnClickListener { onPropertyClicked(state, it) }
    }

    /**
     * Id 5 takes its summary from a PaymentRepository3 built on the view model's locationInfo. Id
     * 0 shows the formatted location when one exists and otherwise falls back to the state's
     * summary. Every other id uses the state's summary unchanged.
     */
    private fun summaryOf(itemState: PropertyState): CharSequence {
        val locationInfo = viewModel.locationInfo
        if (itemState.id == 5) {
            val paymentRepository = PaymentRepository3(locationInfo)
            return paymentRepository.summary()
        }
        if (itemState.id == 0) {
            return if (viewModel.locationInfo.location() == null) {
                itemState.summary
            } else {
                val location = checkNotNull(viewModel.locationInfo.location())
                WeatherFormatter.format(location)
            }
        }
        return itemState.summary
    }

    /**
     * There is a single button whatever the state holds. Its click ignores the state and finishes
     * the screen with a result.
     */
    private fun updateButton(state: ButtonState) {
        val button = findViewById<Button>(ResourceIds.button)
        button.text = state.title
        button.isEnabled = state.enabled
        ViewUtils.setVisible(button, state.visible)
        button.setOnClickListener { onButtonClicked(it) }
    }

    /**
     * state.id is used both to choose the child screen and as its request code. Its result
     * therefore comes back through onActivityResult as 1, 2 or 3 and reaches viewModel.selectItem.
     * Any other id throws IllegalStateException.
     */
    private fun openSettingsScreen(state: NavigationState) {
        val intent = when (state.id) {
            1 -> {
                Intent(this, CurrentWeatherSettingsActivity::class.java)
            }

            2 -> {
                Intent(this, ForecastWeatherSettingsActivity::class.java)
            }

            3 -> {
                Intent(this, LocationWeatherSettingsActivity::class.java)
            }

            else -> error("Unexpected state")
        }
        startActivityForResult(intent, state.id)
    }

    private fun finishWithResult() {
        setResult(1)
        finish()
    }

    private fun handleConfirmState(state: DialogState) {
        showConfirmDialog(state.message)
    }

    private fun handlePromptState(dialogState: DialogState) {
        showPromptDialog(dialogState.message)
    }

    /**
     * Yes calls onPromptYes. Both No and cancelling the dialog (back press or an outside tap) end
     * in viewModel.onPromptNo.
     */
    private fun showPromptDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ ->
            onPromptYes()
        }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
            onPromptNo()
        }
        val dialog = builder.create()
        dialog.setOnCancelListener { onPromptCancel() }
        dialog.show()
    }

    /**
     * Yes calls onConfirmYes. Both No and cancelling the dialog end in viewModel.onCancel.
     */
    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ ->
            onConfirmYes()

        }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
            onConfirmNo()
        }
        builder.setOnCancelListener { onConfirmCancel() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun onPromptYes() {
        viewModel.onPromptYes()
    }

    private fun onPromptNo() {
        viewModel.onPromptNo()
    }

    private fun onPromptCancel() {
        viewModel.onPromptNo()
    }

    private fun onConfirmYes() {
        viewModel.onConfirmYes()
    }

    private fun onConfirmNo() {
        viewModel.onCancel()
    }

    private fun onConfirmCancel() {
        viewModel.onCancel()
    }

    private fun onSwitchToggled(
        state: SwitchState,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Only changes made while the view is pressed reach the view model. Checked changes set
        // from code are ignored.
        if (!buttonView.isPressed) return
        viewModel.onSwitchChanged(isChecked, state)
    }

    private fun onPropertyClicked(state: PropertyState, view: View) {
        viewModel.onPropertyClicked(state.id)
    }

    private fun onButtonClicked(view: View) {
        finishWithResult()
    }

    /**
     * Each navigation event from the view model opens the matching child settings screen for a
     * result.
     */
    private inner class NavigationObserver : EventListener<NavigationState> {
        override fun onEvent(value: NavigationState) {
            onNavigationChanged(value)
        }

        private fun onNavigationChanged(value: NavigationState) {
            openSettingsScreen(value)
        }

    }

    /**
     * Each property event redraws the row whose id it carries.
     */
    private inner class PropertyObserver : EventListener<PropertyState> {
        override fun onEvent(value: PropertyState) {
            onPropertyChanged(value)
        }

        private fun onPropertyChanged(value: PropertyState) {
            updateProperty(value)
        }
    }

    /**
     * One instance serves switchA, switchB and switchC, and each event redraws the switch for its
     * own id.
     */
    private inner class SwitchObserver : EventListener<SwitchState> {
        override fun onEvent(value: SwitchState) {
            onSwitchChanged(value)
        }

        private fun onSwitchChanged(value: SwitchState) {
            updateSwitch(value)
        }
    }

    /**
     * Each button event redraws the single bottom button.
     */
    private inner class ButtonObserver : EventListener<ButtonState> {
        override fun onEvent(value: ButtonState) {
            onButtonChanged(value)
        }

        private fun onButtonChanged(value: ButtonState) {
            updateButton(value)
        }
    }

    companion object
}
