/*
 * Shows one PaymentMethod.SbpBinding as a recycled list row: bank logo with a placeholder, bank
 * name, payment-system logo, and a selected look. A tap passes the binding to onClick.
 */
package app.payment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import resources.DrawableIds
import resources.LayoutIds
import resources.ViewIds

internal class BankViewHolder(viewGroup: ViewGroup, val onClick: (PaymentMethod.SbpBinding) -> Unit) :
	RecyclerView.ViewHolder(viewGroup.inflate(LayoutIds.rustore_sdk_pay_view_bank)) {

	val paymentSystemLogo = itemView.findViewById<ImageView>(ViewIds.paymentLogoImage)
	val bankLogo = itemView.findViewById<ImageView>(ViewIds.bankLogoImage)
	val bankName = itemView.findViewById<TextView>(ViewIds.bankNameText)
	val selectionMarker = itemView.findViewById<ImageView>(ViewIds.selectionMarker)

	fun bind(sbpBinding: PaymentMethod.SbpBinding, selected: Boolean) {
		bankLogo.loadUrl(sbpBinding.bankLogoUrl.value, DrawableIds.rustore_sdk_pay_drawable_ic_bank_logo_placeholder)
		bankName.text = sbpBinding.bank.name
		paymentSystemLogo.loadUrl(sbpBinding.paymentSystemLogoUrl.value)
		// Marker and background are set in both branches on every bind, since a recycled holder
		// keeps the previous row's state.
		selectionMarker.visibility = if (selected) View.VISIBLE else View.GONE
		itemView.background = ContextCompat.getDrawable(
			itemView.context,
			if (selected) DrawableIds.rustore_sdk_pay_drawable_card_selected
			else DrawableIds.rustore_sdk_pay_drawable_card
		)
		// Replaced on each bind, so a reused row reports its current binding and not an earlier
		// one.
		itemView.setOnClickListener { onClick(sbpBinding) }
	}
}
