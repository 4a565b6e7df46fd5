/*
 * Base for village scripts that drop a gift and may hold a greeting. spawnGift creates a dropping
 * gift with a random facing and one of the allowed indices, then queues its load. finish disposes
 * that gift, finishes the script, and then cancels and drops any greeting.
 */
package app.village.moroz

import village.VillageArena
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import util.DirectionUtils
import random.RandomUtil

abstract class VillageScene(id: String) : ScriptArenaActor(id) {
    val villageArena: VillageArena get() = actorModel as VillageArena
    protected var gift: Gift? = null
    protected var greeting: GreetingActor? = null

    protected fun spawnGift() {
        val newGift = Gift(villageArena).apply {
            state = Gift.GiftState.DROPPING
            direction = DirectionUtils.randomDirection()
        }
        newGift.index = RandomUtil.pick(Gift.giftIndices)
        gift = newGift
        val t = ActorTaskWrapper(newGift.loadAsync())
        add(t)
    }

    override fun finish() {
        gift?.dispose()
        super.finish()
        greeting?.let {
            it.cancel()
            greeting = null
        }
    }
}
