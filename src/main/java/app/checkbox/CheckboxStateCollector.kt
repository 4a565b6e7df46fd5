/*
 * Mirrors a controller's Boolean state flow onto the checkbox's enabled flag, inverted, so true
 * disables it.
 */
package app.checkbox

import kotlinx.coroutines.flow.FlowCollector

class CheckboxStateCollector {
    private class CheckboxEnabledEmitter(
        private val view: CheckboxWidgetView,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            view.binding.widgetCheckbox.setEnabled(!value)
        }
    }

    /**
     * StateFlow collection never completes, so this suspends until its coroutine is cancelled.
     */
    suspend fun collectEnabledState(controller: CheckboxController, view: CheckboxWidgetView) {
        controller.getStateFlow().collect(CheckboxEnabledEmitter(view))
    }
}
