/*
 * Base for greeting scripts whose actor must be a SeasonalCharacter.
 */
package app.village.moroz

import app.arena.ScriptArenaActor

abstract class GreetingActor(id: String) : ScriptArenaActor(id) {
    val moroz: SeasonalCharacter get() = actor as SeasonalCharacter
}
