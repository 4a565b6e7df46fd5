/*
 * Recycler view holder for one bank app row that inflates the item layout and caches its logo and
 * name views, then on each bind fills them and wires the click callback.
 */
package app.payment

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import resources.DrawableIds
import resources.LayoutIds
import resources.ViewIds

class BankAppViewHolder(viewGroup: ViewGroup, onClick: BankAppClickHandler) : RecyclerView.ViewHolder(ViewInflater.inflate(viewGroup, LayoutIds.bankAppItem)) {
    val onClick: Function1<BankApp, Unit> = onClick
    val logoView: ImageView = itemView.findViewById<ImageView>(ViewIds.bankAppLogo)
    val nameView: TextView = itemView.findViewById<TextView>(ViewIds.bankAppName)

    fun bind(bankApp: BankApp) {
        ImageLoader.load(logoView, bankApp.logo.value, DrawableIds.bankAppLogoPlaceholder, 4)
        nameView.text = bankApp.product.name
        // The listener is set again on every bind, so a recycled row reports the app it currently
        // shows rather than an earlier one.
        itemView.setOnClickListener { onClick(bankApp) }
    }
}
