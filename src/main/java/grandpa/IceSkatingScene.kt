/*
 * Winter skating routine that skates a random number of random figures, then plays an end
 * animation and leaves. isIdle is true only in winter with no precipitation. initialize loads
 * sounds, sets the figure count and the sport skin. With a "jump" request it starts mid-jump near
 * location 18; otherwise it enters by teleport or walk and plays the start animation. onIdle plays
 * one figure per call until currentLoop reaches loopTotal, and updateSequence stops the sounds.
 */
package grandpa

import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import app.arena.EndAction
import app.ids.RandomUtils
import app.raltenia.PigJudgeScript
import app.village.human.SkateSoundHelper
import kotlin.random.Random
import kotlin.random.nextInt

class IceSkatingScene: ActorSceneBase("grandpa_ice_skating") {
    /**
     * Counts figures played so far and is compared against loopTotal in onIdle.
     */
    private var currentLoop = 0
    private var loopTotal = 0

    private var nextAnimation: String? = null

    val spine: SkateSoundHelper by lazy { SkateSoundHelper(context) }


    init {
        setLooping(true)
    }

    companion object {
        private val SKATE_ANIMATIONS = arrayOf("skates/skating",  "skates/skating2", "skates/toe_loop", "skates/lastochka")
    }

    fun setNextAnimation(animationName: String?) {
        nextAnimation = animationName
    }

    override fun isIdle(): Boolean {
        return !getWeather().hasPrecipitation() && getSeason() == "winter"
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }


    override fun onIdle() {
        if (currentLoop < loopTotal) {
            currentLoop++
            var animationName:String = RandomUtils.pick(SKATE_ANIMATIONS)
            runScript(SkateSoundHelper.SkateAnimation(spine, animationName))

        } else {
            // Once all figures are done, a partner who is not busy starts PigJudgeScript with a
            // 0.5 chance.
            if (!partnerActor.isBusy() && Random.nextFloat() < 0.5f) {
                partnerActor.startScript(PigJudgeScript())
            }
            runScript(SkateSoundHelper.SkateAnimation(spine, "skates/end"))
            runScript(ScriptedWalk(2))
            runScript(WaitDoorCommand())
            runScript(createLeaveCommand())
            runScript(EndAction())
        }
    }

    override fun updateSequence() {
        spine.stopSounds()
    }

    override fun initialize() {
        spine.loadSounds()
        var loopNumber = IntRange(8, 10)
        // Random.nextInt with an IntRange includes both ends, so loopTotal is 8, 9 or 10.
        loopTotal = Random.nextInt(loopNumber)

        humanActor.setClothSkin("cloth/sport2")

        if (nextAnimation == "jump") {
            spinePlayer.clearAll()
            var jumpLocation = locations.getLocation(18)
            val p = jumpLocation.getPoint()
            val jumpTransform = p.getValues()
            // Places the actor at location 18's point, offset by +80 on X and +50 on Z.
            actor.worldX = jumpTransform.get(0) + 80f;
            actor.worldZ= jumpTransform.get(1) + 50f;
            var trackEntry = spinePlayer.setAnimation(0, "skates/lastochka", false)
            setStartPhase(1)
            // 220/30f evaluates to about 7.33, which is set as the track time so the animation
            // starts past its beginning. checkNotNull throws if setAnimation returned null.
            checkNotNull(trackEntry).trackTime =  220/30f
        } else {
            // When hasPhoneBooth(1) is true, the skater teleports to location 18 and starts at
            // phase 2. Otherwise it spawns and runs ScriptedWalk(3) and then ScriptedWalk(18).
            val p = hasPhoneBooth(1)
            if (p) {
                teleportTo(18)
                setStartPhase(2)
            } else {
                spawn()
                runScript(ScriptedWalk(3))
                runScript(ScriptedWalk(18))
            }
            addFinishListener {
                humanActor.setDirection(1)
            }
            runScript(SkateSoundHelper.SkateAnimation(spine, "skates/start"))
        }
    }
}
