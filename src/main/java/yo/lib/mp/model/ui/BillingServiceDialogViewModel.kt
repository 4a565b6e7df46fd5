package yo.lib.mp.model.ui

import rs.core.event.ObservableValue

/** The choice of the billing service (its id: "play", "rustore_new"...) that the user picks in a dialog. */
class BillingServiceDialogViewModel {
    val selectedId = ObservableValue<String?>(null)
}
