/*
 * A street creature built from the "dog" armature factory, with a DogBody as its body and four
 * sprite names that a tap draws from. Each tick updates the armature only once it reports ready,
 * then runs the base creature tick.
 */
package town.dog

import app.street.creature.StreetCreature
import app.street.creature.StreetCreatureContext
import creature.NameCounter
import device.Device
import rs.lib.mp.pixi.PointerEvent

class Dog(creatureContext: StreetCreatureContext): StreetCreature(creatureContext) {
    init {
        val factory = creatureContext.armatureLibrary.getFactory("dog")
        // The shared counter is read and then bumped, so each dog gets a distinct numbered name.
        name = "dog-${NameCounter.next}"
        NameCounter.next++
        armatureBody = DogBody(this, factory)
        spriteNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        spriteScale = 1f
    }

    fun getBody(): DogBody {
        return armatureBody as DogBody
    }

    fun refreshBody() {
        getBody().resolveColor()
    }

    override fun doAdded() {
        super.doAdded()
        setSize(Device.getDpiScale() * 10f, Device.getDpiScale() * 10f)
    }

    override fun doTap(e: PointerEvent) {
        drawSprite()
    }

    override fun tick(t: Long) {
        if (isDisposed) return
        if (armatureBody.isReady()) {
            armatureBody.update(t)
        }
        super.tick(t)
    }

    companion object
}
