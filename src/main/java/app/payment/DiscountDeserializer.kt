/*
 * Turns a discount JSON object into a Discount model made of optional coupons, optional bonuses
 * and a required price summary. The coupons and bonuses sections are fetched with optJSONObject,
 * so an absent key gives a null section. A missing summary, or a missing required field inside a
 * present section, makes org.json throw JSONException and aborts the whole parse.
 */
package app.payment

import org.json.JSONObject

class DiscountDeserializer(
    private val couponsDeserializer: CouponsDeserializer,
    private val bonusesDeserializer: BonusesDeserializer,
    private val discountInfoDeserializer: DiscountInfoDeserializer
) {

    fun deserialize(discountJson: JSONObject): Discount {
        val couponsJson = discountJson.optJSONObject("coupons")
        val bonusesJson = discountJson.optJSONObject("bonuses")
        // This section is required: getJSONObject throws when summary is absent or is not an
        // object, unlike the two opt calls above.
        val summaryJson = discountJson.getJSONObject("summary")

        // Runs only when a coupons object is present, and inside it the available, selected and
        // state keys are all required.
        val coupons = couponsJson?.let { json ->
            Coupons(
                available = json.getJSONArray("available").let { availableCouponsJson ->
                    buildList<Coupon> {
                        // Coupons keep array order, and an empty array yields an empty list. Each
                        // entry needs a couponInterval with start and end date strings, while
                        // resolution is read through JsonUtils.optStringOrNull instead of a
                        // required getter.
                        for (i in 0 until availableCouponsJson.length()) {
                            availableCouponsJson.getJSONObject(i).let { item ->
                                item.getJSONObject("couponInterval").let { interval ->
                                    Coupon(
                                        id = item.getString("id"),
                                        nominal = item.getLong("nominal"),
                                        shortDescription = item.getString("shortDescription"),
                                        couponInterval = CouponInterval(
                                            startDate = interval.getString("startDate"),
                                            endDate = interval.getString("endDate")
                                        ),
                                        status = item.getString("status"),
                                        resolution = JsonUtils.optStringOrNull(item, "resolution"),
                                        segment = item.getString("segment")
                                    ).let(this::add)
                                }
                            }
                        }
                    }
                },
                selected = json.getJSONArray("selected").let { selectedCouponsJson ->
                    buildList<SelectedCoupon> {
                        for (i in 0 until selectedCouponsJson.length()) {
                            // Only the id of each selected coupon is kept, and any other fields in
                            // the entry are ignored.
                            selectedCouponsJson.getJSONObject(i).let { item ->
                                SelectedCoupon(item.getString("id")).let(this::add)
                            }
                        }
                    }
                },
                state = json.getString("state")
            )
        }

        // Bonus amounts are read as Int, and lockReason is the only field here read through the
        // optional helper.
        val bonuses = bonusesJson?.let { json ->
            Bonuses(
                availableBonuses = json.getInt("availableBonuses"),
                state = json.getString("state"),
                lockReason = JsonUtils.optStringOrNull(json, "lockReason"),
                accrualAmount = json.getInt("accrualAmount"),
                withdrawAmount = json.getInt("withdrawAmount"),
                availableForWithdrawal = json.getInt("availableForWithdrawal")
            )
        }

        // Summary amounts are read as Long and passed through unchanged, so totalDiscount is not
        // recomputed from couponDiscount and bonusesDiscount.
        return Discount(
            coupons = coupons,
            bonuses = bonuses,
            discountInfo = DiscountInfo(
                couponDiscount = summaryJson.getLong("couponDiscount"),
                bonusesDiscount = summaryJson.getLong("bonusesDiscount"),
                fullPrice = summaryJson.getLong("fullPrice"),
                amountToPay = summaryJson.getLong("amountToPay"),
                totalDiscount = summaryJson.getLong("totalDiscount")
            )
        )
    }
}
