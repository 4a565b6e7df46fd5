package app.payment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import resources.ViewIds

/*
 * What the payment sheet's list rows (BankAppViewHolder, BankViewHolder, PaymentMethodViewHolder,
 * PaymentMethodViewHolder2) call, written from them: their click handlers, inflation and an image
 * loader (Picasso).
 */

typealias BankAppClickHandler = (BankApp) -> Unit

typealias PaymentMethodClickListener = (PaymentMethod.Entry) -> Unit

/** A row of one of the sheet's lists. */
typealias ItemViewHolder = RecyclerView.ViewHolder

fun ViewGroup.inflate(layout: Int): View = ViewInflater.inflate(this, layout)

/** Loads a row's image from its URL, the placeholder shown until it loads or when it fails. */
object ImageLoader {
    /** [scale]: how many times the view's size the image is decoded at, at most (4: sharp on every screen density). */
    fun load(view: ImageView, url: String, placeholder: Int, scale: Int) {
        val request = Picasso.get().load(url).placeholder(placeholder).error(placeholder)
        if (view.width > 0 && view.height > 0) request.resize(view.width * scale, view.height * scale).centerInside().onlyScaleDown()
        request.into(view)
    }
}

fun ImageView.loadUrl(url: String, placeholder: Int? = null) {
    val request = Picasso.get().load(url)
    placeholder?.let { request.placeholder(it).error(it) }
    request.into(this)
}

/** The payment method row's text. */
class ItemTextViewLookup(private val holder: PaymentMethodViewHolder) : () -> TextView {
    override fun invoke(): TextView = holder.itemView.findViewById(ViewIds.itemText)
}
