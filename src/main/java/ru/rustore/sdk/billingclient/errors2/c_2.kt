package ru.rustore.sdk.billingclient.errors2

/** A failure the billing server reported: its code ([d]), user message ([e]) and description ([f]). */
class c_2(private val code: Int?, private val userMessage: String?, private val description: String?) :
    RuntimeException(userMessage) {
    fun d(): Int? = code
    fun e(): String? = userMessage
    fun f(): String? = description
}
