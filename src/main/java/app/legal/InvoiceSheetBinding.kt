/*
 * Looks up the invoice screen's views once, when the binding is built from the inflated root, so
 * CardRepository reads fields instead of searching the view tree on each update.
 */
package app.legal

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import yo.app.R

/** The views of the invoice screen (layout pay_sheet_invoice). */
class InvoiceSheetBinding(val root: View) {
    /**
     * Each lookup runs in the constructor, so a missing id fails here.
     */
    val backgroundView: View = root.findViewById(R.id.backgroundView)
    val offerInfoContainer: LinearLayout = root.findViewById(R.id.offerInfoContainer)
    val offerInfoLabel: TextView = root.findViewById(R.id.offerInfoLabel)
    val invoiceTitle: TextView = root.findViewById(R.id.invoiceTitle)
    val invoiceStatus: TextView = root.findViewById(R.id.invoiceStatus)
    val couponsView: TextView = root.findViewById(R.id.couponsView)
    /**
     * CardRepository rebuilds these radio buttons only when their count differs from the offered
     * ways.
     */
    val paymentWays: RadioGroup = root.findViewById(R.id.paymentWays)
    val loyaltyView: TextView = root.findViewById(R.id.loyaltyView)
    val paymentButton: Button = root.findViewById(R.id.paymentButton)
}
