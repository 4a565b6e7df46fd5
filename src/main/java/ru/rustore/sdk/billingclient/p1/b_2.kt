package ru.rustore.sdk.billingclient.p1

/** The payment library is in a state it does not know (a return link it cannot act on). */
class b_2 : IllegalStateException("the payment library is in an inconsistent state")
