/*
 * Base for cow activities. The cow property casts the owning actor to Cow, so a subclass run on
 * any other actor throws ClassCastException.
 */
package app.cow

import village.cattle.CattleActivity

abstract class CowBase(id: String): CattleActivity(id) {

    protected val cow: Cow
        get() = actor as Cow

    companion object {
    }
}
