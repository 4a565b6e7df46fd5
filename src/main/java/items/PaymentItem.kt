package items

/** A payment way that the sheet lists (AlwaysTruePredicate filters them). */
typealias PaymentItem = p9.PaymentWayItem
