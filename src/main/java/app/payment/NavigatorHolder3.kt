/*
 * Holds one Router so it can be passed around as a single value.
 */
package app.payment

import navigation.Router

class NavigatorHolder3(
    val navigator: Router
)
