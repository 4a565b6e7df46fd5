/*
 * Holds a single Router so navigation can be passed as one dependency.
 */
package app.payment

import navigation.Router

class NavigationHolder(
    val navigator: Router,
)
