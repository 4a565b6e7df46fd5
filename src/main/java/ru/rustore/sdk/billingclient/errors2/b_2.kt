package ru.rustore.sdk.billingclient.errors2

/**
 * The billing library's request failures as the invoice screen tells them apart for analytics:
 * those with a code ([e]) and a message ([c]), and those with a message only.
 */
sealed class b_2(message: String?) : RuntimeException(message) {
    class a_2(val e: Int?, val c: String?) : b_2(c)
    class e_2(val e: Int?, val c: String?) : b_2(c)
    class b_3(val e: Int?, val c: String?) : b_2(c)
    class g_2(val e: Int?, val c: String?) : b_2(c)
    class c_2(val c: String?) : b_2(c)
    class d_2(val c: String?) : b_2(c)
}
