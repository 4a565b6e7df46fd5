package app.arena

import app.landscape2.Landscape

/**
 * Binds each arena actor to the arena it belongs to.
 */
abstract class ArenaActorBase(val baseArena: BaseArena) : Landscape()
