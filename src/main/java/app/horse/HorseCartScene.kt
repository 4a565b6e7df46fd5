/*
 * Plays a ride in which the horse pulls a cart, or in winter a sleigh, with Grandpa aboard.
 * onStart creates the cart, places the actor at the view edge, queues the cart's load, then a
 * callback attaches Grandpa and the horse into the cart's slots and hides the originals. Every
 * update copies the actor's place and direction onto the cart and keeps the cart's animation time
 * in step. doFinish detaches both, disposes the cart and restores the horse. The cart is lateinit,
 * so onUpdate and doFinish need onStart to have run.
 */
package app.horse

import actor.command.CommandGo
import app.arena.ArenaSoundPlayer
import app.command.ActorTaskWrapper
import app.walk.LevelLookup
import compass.Direction
import grandpa.Grandpa
import script.Script
import landscape.spine.SpineActor
import sound.AudioHandle
import sound.SoundLoop

class HorseCartScene : HorseTransitions() {
    private lateinit var cart: Cart
    private var cartSound: AudioHandle? = null

    init {
        // Runs on its own without a separate start call.
        autoRun = true
    }

    override fun doFinish() {
        val cart = this.cart
        // Grandpa's release lock is freed and his script stopped before the skeletons are
        // detached.
        if (mainActor.releaseLock.get())
            mainActor.invokeReleaseCallback()
        mainActor.script?.stop()
        // Grandpa and the horse are taken out of the cart's slots before the cart is disposed.
        removeGrandpa(cart)
        restoreHorse(cart)
        cart.dispose()
        // Undo the 200-degree angle and the changed width and bounds set for the ride.
        horse.angle = 0f
        horse.bounds.copyFrom(horse.measureBounds())
        if (finishRequested) {
            notifyFinished()
        }
        // Only a cart has a loop sound; a sleigh is silent.
        if (!this.cart.sleigh) {
            cartSound?.stop()
        }
    }

    override fun onPlayStateChanged(newState: Boolean) {
        if (isPlaying)
            // The cart sound is re-checked only while the scene is playing.
            updateCartSound()
    }


    override fun onStart() {
        resetActor()
        createCart()
        horse.angle = 200f
        // The actor starts at the level's edge along the view's x direction.
        actor.worldX = arenaActor.edgeWorldX(diagonalViewSpeed2.unitX,villageLevel.level())
        if (!hasFlag(1)) {
            actor.apply {
                // Without flag 1 the actor starts further out: a unitY of 0.5 shifts it back by
                // 500 units.
                worldX -= diagonalViewSpeed2.unitY * moveSpeed
            }
        }
        val task1 = cart.loadAsync()
        addTask(ActorTaskWrapper(task1))
        addCallback { runSeasonScript(this, it) }
        val cmd = CommandGo()
        cmd.noStepEffect = true
        // The go command moves at once and skips step effects.
        cmd.instantMove = true
        addCommand(cmd)
        // The walk ends once the horse has taken the cart out of view, and with it the ride.
        endActivity()
        if (!cart.sleigh) {
            val area = SoundLoop.create(landscapeView.context.soundManager,"village/cart_loop.ogg")
            area.play()
            cartSound = area
            updateCartSound()
        }
    }

    private fun updateCartSound() {
        // The loop is enabled only while isPlayable is false.
        cartSound?.isEnabled = !isPlayable
    }

    override fun onUpdate(dt: Long) {
        cart.direction = (actor.direction)
        cart.worldX = actor.worldX
        cart.worldY = actor.worldY
        // The cart sits one unit below the actor in worldZ.
        cart.worldZ = actor.worldZ - 1f
        cartSound?.let { handle -> ArenaSoundPlayer.updateLoop(soundHost, handle) }
        // keep the cart animation in step with the main actor
        val cartTrack = cart.spine.state.getCurrent(0)
        val mainTrack = arenaActor.trackAt(0)
        if (mainTrack!=null && cartTrack!=null) {
            cartTrack.trackTime = mainTrack.trackTime
        }
    }

    private fun attachHorse(actor: SpineActor) {
        horse.visible = false
        val scaleBone = horse.scale
        val scaleParent = actor.scale
        // The horse keeps its own size inside the cart: both scales are 0.124999985, so the ratio
        // is 1.
        val scale = scaleBone / scaleParent
        actor.spine.attachActorToSlot("horse","horse",0f,scale,0f,0f,0f,0f,0f,0f,true,horse)
    }

    private fun removeGrandpa(actor: SpineActor) {
        actor.spine.removeSkeletonFromSlot("Grandpa")
    }

    private fun restoreHorse(actor: SpineActor) {
        actor.spine.removeSkeletonFromSlot("horse")
        this.arenaActor.visible = true
    }

    private fun attachCart(actor:SpineActor, v1:Float,v2:Float,flipScale:Float) {
        val grandpaScale = mainActor.scale
        val scale = actor.scale
        // Grandpa's scale over the cart's, times flipScale; it is passed negated to the slot.
        val scaleOff = flipScale*grandpaScale / scale
        actor.spine.attachActorToSlot("Grandpa","Grandpa",0f,-scaleOff,180f,0f,0f,v1,v2,0f,true,mainActor)
    }

    fun createCart() {
        // Winter gives a sleigh, any other season a cart.
        cart = Cart(villageArena,season=="winter")
        horse.levelId = (LevelLookup.AreaType.ROAD)
        actor.direction = Direction.randomDirection()
    }

    private val mainActor: Grandpa get() = villageArena.grandpa

    companion object {
        private val seasons = arrayOf("harvest", "haymaking", "pigs")
        private val moveSpeed = 1000f
        private fun runSeasonScript(scene: HorseCartScene, seasonScript: Script) {
            if (scene.cart.sleigh) {
                // The sleigh takes Grandpa at offsets -200 and -500 and three quarters of the
                // scale; the cart at -150 and -500 with full scale.
                scene.attachCart(scene.cart,-200f,-500f,0.75f)
            } else {
                // A cart gets a random load skin: harvest, haymaking or pigs.
                scene.cart.setSkin(seasons.random())
                scene.attachCart(scene.cart,-150f,-500f,1f)
            }
            scene.mainActor.script?.stop()
            scene.mainActor.playAnimation("sleigh/idle")
            scene.mainActor.visible = false
            // The scene finishes when Grandpa's animation ends.
            scene.mainActor.setFinishCallback {finishScene(scene)}
            scene.attachHorse(scene.cart)
            scene.horse.width = (700f)
            // The horse's width and left shift cover the cart it now pulls; doFinish measures the
            // bounds again.
            scene.horse.bounds.shiftX(-400f)
        }
        private fun finishScene(scene: HorseCartScene) {
            scene.finish()
        }
    }
}
