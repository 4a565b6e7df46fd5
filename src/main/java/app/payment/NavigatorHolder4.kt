/*
 * Carries a single navigation Router, exposed read-only as navigator.
 */
package app.payment

import navigation.Router

class NavigatorHolder4(val navigator: Router)
