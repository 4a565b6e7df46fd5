/*
 * Shows one payment action row whose look follows the selection flag: bind toggles a marker and
 * swaps the container background, and a click passes the bound action to the callback given at
 * construction.
 */
package app.payment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import resources.DrawableIds
import resources.LayoutIds
import resources.ViewIds

internal class PaymentMethodViewHolder2(
	viewGroup: ViewGroup,
	private val onClick: (PaymentMethod.Action) -> Unit
) : RecyclerView.ViewHolder(viewGroup.inflate(LayoutIds.layout8)) {

	private val container = itemView.findViewById<View>(ViewIds.view9) as LinearLayout
	private val selectionMarker = itemView.findViewById<View>(ViewIds.view38) as ImageView

	fun bind(paymentMethod: PaymentMethod.Action, isSelected: Boolean) {
		selectionMarker.visibility = if (isSelected) View.VISIBLE else View.GONE
		container.background = ContextCompat.getDrawable(
			itemView.context,
			if (isSelected) DrawableIds.drawable14 else DrawableIds.drawable12
		)
		// The listener is set again on each bind, so a recycled holder reports the action it now
		// shows, not an earlier one.
		container.setOnClickListener { onClick(paymentMethod) }
	}
}
