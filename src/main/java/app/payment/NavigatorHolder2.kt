/*
 * Wraps a navigation Router in a holder that exposes it read-only.
 */
package app.payment

import navigation.Router

class NavigatorHolder2(val navigator: Router)
