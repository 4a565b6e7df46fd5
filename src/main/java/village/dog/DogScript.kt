package village.dog

import animal.AnimalScript
import animal.GoTargetScript
import app.command.ActorTaskWrapper
import kotlin.random.Random

/**
 * The dog's everyday life: once scheduled, each time the dog has nothing to do it unwraps a gift
 * left for it, or it plays one of its
 * scenes ([pickScene]) or, when none is due, one of its sitting idle animations, picked at random.
 */
class DogScript : AnimalScript("dog_script") {
    private var idleScheduled = false

    fun scheduleIdle() {
        idleScheduled = true
    }

    override fun onIdle() {
        if (!idleScheduled) return
        val dog = actor as DogActor
        // A gift Santa left for the dog comes first: it walks to it and unwraps it.
        val gift = villageArena.fireflies.findGiftForAnimal(actor.name)
        if (gift != null) {
            add(GoTargetScript(DogUnwrapGiftScript.UnwrapGiftAction(dog, gift)).apply { setForced(true) })
            return
        }
        // Now and then, while the dog is in view and the UFO idle, the UFO takes the dog away.
        val ufo = villageArena.ufo
        if (canBeAbducted(ufo.getScaleForDistance(), villageArena.isInView(dog), ufo.hasActivity(), Random.nextFloat())) {
            add(ActorTaskWrapper(ufo.loadAsync()))
            add(DogUfoAbductionScene.DogUfoAbductionSceneFactory())
            return
        }
        val context = worldModel.context
        // In winter, now and then while grandpa plays one of his own scenes, the dog comes to him for his
        // sausage: the tree's WinterActivityScene task, which starts the two's DogEatsSausageScene.
        val grandpa = villageArena.grandpa
        val onRoad = dog.levelId == app.walk.LevelLookup.AreaType.ROAD
        if (comesForSausage(context.seasonId, grandpa.getCurrentScript() is grandpa.GrandpaScene2, onRoad, dog.getMouthItem(), Random.nextFloat())) {
            add(village.WinterActivityScene.SausageTask(app.grandma.DogEatsSausageScene(grandpa, dog), 0, village.WinterActivityScene(villageArena), "sosiska"))
            return
        }
        val scene = pickScene(context.seasonId, context.light.isNight(), dog.getMouthItem(), dog.boneLocation != null, Random.nextFloat(),
            DogUnderSnowScript.hasPassedEdge(dog))
        if (scene != null) add(scene) else addPlay(DogActor.sitIdleAnims.random())
    }

    companion object {
        /** Share of idles that become a scene when the dog holds nothing. */
        const val SCENE_CHANCE = 0.1f

        /**
         * The UFO's rule, as for the cat and the cow: on [roll] (0..1) under 2% of the UFO's
         * distance scale, with the dog in view and the UFO doing nothing else.
         */
        fun canBeAbducted(ufoScale: Float, inView: Boolean, ufoBusy: Boolean, roll: Float): Boolean =
            inView && !ufoBusy && roll < ufoScale * 0.02f

        /**
         * The scene the dog plays next, null to sit idle: a sausage in its mouth is eaten, a bone is
         * buried; otherwise, on [roll] (0..1) under [SCENE_CHANCE], it howls at night, digs in the
         * snow in winter, digs where it hid the bone (mostly the bone, now and then a skull or a helmet), or else goes for a walk (the lower half of the
         * rolls) or comes out of its kennel ([IdleStandScene]).
         */
        /**
         * Whether the dog comes to grandpa for his sausage: in winter, its mouth empty, grandpa in a scene of his own,
         * the dog on the road (the scene's level: the tree's walk to a target on another level queues its moves twice
         * and fails its own "Command processor is not empty" check), on [roll] under [SCENE_CHANCE].
         */
        fun comesForSausage(season: String?, grandpaInOwnScene: Boolean, dogOnRoad: Boolean, mouth: DogActor.MouthItem, roll: Float): Boolean =
            season == "winter" && grandpaInOwnScene && dogOnRoad && mouth == DogActor.MouthItem.NONE && roll < SCENE_CHANCE

        /** [snowRoom]: the dog's dive under the snow, which carries it far ahead, ends in view ([DogUnderSnowScript.hasPassedEdge]). */
        fun pickScene(season: String?, night: Boolean, mouth: DogActor.MouthItem, boneHidden: Boolean, roll: Float, snowRoom: Boolean): DogBehavior? = when {
            mouth == DogActor.MouthItem.SAUSAGE -> GrandpaEatScene()
            mouth == DogActor.MouthItem.BONE -> DogDigScene()
            roll >= SCENE_CHANCE -> null
            night -> DogHowlScene()
            season == "winter" && snowRoom -> DogUnderSnowScript()
            boneHidden -> DigSiteScene()
            roll < SCENE_CHANCE / 2 -> DogWalkScene()
            else -> IdleStandScene()
        }
    }
}
