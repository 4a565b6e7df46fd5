package welritec.tbank

// Keeps the checkbox disabled while the presenter's state flag is set.
internal suspend fun collectEnabledState(
    presenter: TBankWidget,
    view: TBankWidgetView,
) {
    // Suspends for as long as the state flow is collected, so the caller's scope decides when this
    // stops.
    presenter.state.collect { isChecking ->
        view.binding.widgetCheckbox.isEnabled = isChecking.not()
    }
}
