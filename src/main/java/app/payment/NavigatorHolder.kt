/*
 * Holds a navigation Router and exposes it as the read-only navigator property.
 */
package app.payment

import navigation.Router

class NavigatorHolder(val navigator : Router)
