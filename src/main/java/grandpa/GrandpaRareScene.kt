package grandpa

import app.arena.EndAction
import app.village.human.ScriptHuman
import kotlin.random.Random

/**
 * Rare scene, one of the tree's scenes that fit the weather now, each as likely: in warm sun with
 * nothing falling he sunbathes, on a summer or autumn day he mows, by day with nothing falling he
 * plays football, works out or flies his kite (from where he stands), and he shakes the apple tree while no one else
 * does; he goes fishing out of winter and picks mushrooms in summer and autumn (the scenes' own idle rules), and swims, plain or
 * with his rubber duck, on a summer day with nothing falling; when none fits he performs the shaman dance. A scene with a place
 * walks him there first.
 */
class GrandpaRareScene : ActorSceneBase("grandpa_rare") {
    override fun buildSequence() {
        val options = candidates()
        addGoThenRun(if (options.isEmpty()) GrandpaShaman().also { it.actor = arenaActor } else options[Random.nextInt(options.size)])
        add(EndAction())
    }

    /** The scenes that fit the world now, bound to grandpa. */
    fun candidates(): List<ScriptHuman> {
        val daytime = worldModel.context.getPositions().sun.elevation > 0.0 && !worldContext.precipitation.isFalling()
        val scenes = listOf(
            GrandpaSunbathe().takeIf { it.also { s -> s.actor = arenaActor }.canStart() },
            MowScene().takeIf { it.also { s -> s.actor = arenaActor }.isSeasonal() },
            GrandpaFootballScript().takeIf { daytime },
            GrandpaWorkoutScene(Random.nextInt(3)).takeIf { daytime },
            GrandpaFishingScene().takeIf { it.also { s -> s.actor = arenaActor }.isIdle() },
            GrandpaMushrooms().takeIf { it.also { s -> s.actor = arenaActor }.isIdle() },
            GrandpaSwimmingScene().takeIf { daytime && season == "summer" },
            GrandpaDuckSwimming().takeIf { daytime && season == "summer" },
            GrandpaAppleTree().takeIf { it.also { s -> s.actor = arenaActor }.target.isAvailable() },
            GrandpaKiteScene().also { it.setFlag(1) }.takeIf { daytime }
        )
        return scenes.filterNotNull().onEach { it.actor = arenaActor }
    }
}
