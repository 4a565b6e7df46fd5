package building

import rs.core.event.EventSignal

/** A house of the landscape seen from outside: its interior, whose light can be switched. */
class HouseModel {
    private val interior = Interior()

    fun getInterior(): Interior = interior

    class Interior {
        private val light = Light()

        fun getLight(): Light = light
    }

    /** The interior light; onChange is dispatched with the new state when it is switched. */
    class Light {
        val onChange = EventSignal()

        var isOn = false
            set(value) {
                if (field == value) return
                field = value
                onChange.dispatch(value)
            }
    }
}
