/*
 * Immutable snapshot of one screen state; a null invoice means none received yet.
 */
package app.manualupdate

import invoice.Invoice

internal data class ManualUpdateViewState(
    val invoice: Invoice?,
    val needToLoadBrandInfo: Boolean,
    val isSandbox: Boolean,
)
