/*
 * Tells a RecyclerView diff that two coupon items are the same when ids match, and unchanged only
 * when they are equal by ==.
 */
package app.payment

import androidx.recyclerview.widget.DiffUtil

class ProductDiffCallback : DiffUtil.ItemCallback<CouponUiModel>() {
    override fun areItemsTheSame(oldItem: CouponUiModel, newItem: CouponUiModel): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: CouponUiModel, newItem: CouponUiModel): Boolean {
        return oldItem == newItem
    }
}
