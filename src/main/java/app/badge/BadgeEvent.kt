/*
 * Event named "badge" that carries the Badge it reports on.
 */
package app.badge

import rs.core.event.Event

class BadgeEvent(val badge: Badge) : Event("badge")
