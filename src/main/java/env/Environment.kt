package env

import platform.Platform

/**
 * The environment the program's web services live in: the scheme of their addresses and the root
 * domain whose sub-domains (commento., landscape.) they are served from.
 */
object Environment {
    /** Scheme of the services' addresses, as the program's landscape links write it. */
    fun protocol(): String = "http://"

    /** The root domain in force: the one the user picked, else the build's default. */
    fun defaultDomain(): String = Platform.domain

    /** A domain as typed or stored, in the form used in addresses: no spaces, lower case. */
    fun normalizeDomain(domain: String): String = domain.trim().lowercase()
}
