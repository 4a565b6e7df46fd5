/*
 * Test scene that loads a hidden firewood Spine actor during init. When the scene starts, it
 * prepares and runs the forward-and-back walk from addDecorations.
 */
package grandpa

import app.arena.ArenaActor

class GrandpaTestScene : GrandpaScene("grandpa_test") {

    private var stage: Int = 1

    override fun onInit() {
        super.onInit()

        val firewood = ArenaActor(context)
        firewood.visible = false

        firewood.name = "firewood"
        firewood.setSpineDir("grandpa")
        firewood.setSpineAtlas("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.scale = 1f

        // The actor is attached and shown only if the arena was not disposed while loading.
        firewood.load {
            if (!arena.isDisposed) {
                arena.getContainer().addChild(firewood)
                firewood.visible = true
            }
        }

    }


    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
    }

    override fun initialize() {
        prepare()
        addDecorations()
    }

    override fun onIdle() {

    }

    companion object

}
