package p9

/** The loyalty programme's config of an invoice: whether its screen is to be shown (null: not said). */
data class RadarViewModel(val visible: Boolean?)
