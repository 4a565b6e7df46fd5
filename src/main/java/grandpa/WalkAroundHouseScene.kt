/*
 * Walks grandpa around the house, starting automatically with inertia turned off. onInit plays the
 * umbrella animation. onSetup offsets the arena actor, spawns it at node 34 and turns it. onIdle
 * queues two laps, one to node 45 and one to node 11, each followed by a wait and four turn
 * transitions.
 */
package grandpa

import actor.command.ScriptedWalk
import actor.command.WaitTracksCommand
import app.village.human.ScriptHuman.LeftRightZTransition
import app.village.human.TurnCommand
import landscape.spine.SpineActor

class WalkAroundHouseScene : GrandpaScene2("grandpa_walk_around_house") {

   init {
      transform.setInertia(SpineActor.InertiaMode.NO_INERTIA)
      setAutoStart(true)
   }
   
   override fun onInit() {
      super.onInit()
      playUmbrellaAnim()
   }
   
   override fun onSetup() {
      arenaActor.setOffset(10f)
      spawnAtNode(34)
      addCommand(TurnCommand(1))
      
   }
   
   override fun onIdle() {  
      addCommand(ScriptedWalk(45))
      // Lets the walk tracks finish their cycle before the turn transitions start.
      addCommand(WaitTracksCommand().also{ it.finishCycle = true})
      addCommand(LeftRightZTransition("walk/0_to_from_45", "all"))
      addCommand(LeftRightZTransition("walk/from_45_to_from_90", "all", true))
      addCommand(LeftRightZTransition("walk/from_90_to_from_45", "all"))
      addCommand(LeftRightZTransition("walk/from_45_to_0", "all"))
      
      
      // The second lap uses the turn labels without "from_".
      addCommand(ScriptedWalk(11))
      addCommand(WaitTracksCommand().also{ it.finishCycle = true})
      addCommand(LeftRightZTransition("walk/0_to_45", "all"))
      addCommand(LeftRightZTransition("walk/45_to_90", "all", true))
      addCommand(LeftRightZTransition("walk/90_to_45", "all"))
      addCommand(LeftRightZTransition("walk/45_to_0", "all")) 
      
   }
   
   companion object
   
}
