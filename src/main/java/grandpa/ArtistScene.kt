/*
 * Runs a painting scene for the grandpa actor, and an integer mode picks a tree or snowman routine
 * (0 or 2) or a Mona Lisa variant (1). onSetup sets the gait. In mode 1 it broadcasts an
 * interaction request and may fall back to mode 0, then walks or spawns the actor at a node.
 * onEvent stores a bench reply and may create a pending interaction, which the next onIdle starts
 * and clears. onIdle then queues the painting steps and the walk home through the door.
 */
package grandpa

import actor.command.CommandGo
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import app.arena.AnimationPlayer
import app.arena.AnimationPlayer.SceneEvent
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.village.grandma.GrandmaBenchScript
import app.command.Command
import app.grandma.MonaLisaSequence
import app.village.human.VillageHuman.WalkLoopCommandFactory
import time.units.AnimationNames
import util.DirectionUtils
import geometry.Point2
import logging.Log
import rs.core.MpLogger
import rs.core.p

class ArtistScene(private var mode: Int) : GrandpaScene2("grandpa_artist"), AnimationPlayer.EventListener {
   
  
   
   /**
    * Only phase 1 is accepted; any other value fails the require with IllegalArgumentException.
    */
   override fun getSpawnTarget(phase: Int): Pair<String, String> {
      require(phase == 1)
      return Pair("artist/home_out", "artist/home_out")
   }
   
 
   
   /**
    * Code from the latest interaction_response; onSetup keeps mode 1 only if this is nonzero or
    * flag 2 is set.
    */
   private var eventResult = 0
   
   
   /**
    * True while the last ActionStep played artist/monalisa/start, so the next step first
    * normalizes the facing direction.
    */
   private var monaLisaStarted = false
   
   
   
   private val ready = true
   
   
   /**
    * Returns 0, a hard cut, for the scene start, exits and door entries, the finish-to-walk
    * hand-offs, anything after monalisa/start and any move into or out of monalisa/finish; other
    * pairs use the parent's blend time.
    */
   override fun getBlendTime(cur: String, next: String): Float {
      
      if (cur == "" && next == "artist/start") {
         return 0f
      }
      
      if (next == "artist/home_out") {
         return 0f
      }
      
      if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
         return 0f
      }
      
      if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") {
         return 0f
      }
      
      if (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") {
         return 0f
      }
      
      if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
         return 0f
      }
      
      if (cur == "artist/monalisa/start") {
         return 0f
      }
      
      if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
         return 0f
      }
      return super.getBlendTime(cur, next)
   }
   
   
   
   
   override fun onIdle() {
 
      // A pending interaction that has not completed is started once, and the field is cleared
      // either way so a later idle cannot restart it.
      if(interaction != null && !interaction!!.completed) {
         interaction?.start()
      }
      
      interaction = null
      
      if (mode == 0 || mode == 2) {
            
         val path : String = worldModel.context.seasonId ?: ""
          
         getGrandpa().skin = if (mode == 0) "paint_tree/$path" else "paint_object/snowman"
   
         // For each index 0 to 5, an idle step is queued with chance one in three (nextInt(3) ==
         // 0), then the paint step for that index always follows.
         for (i in 0..(6 - 1)) {
            if (idGenerator.nextInt(3) == 0) {
               add(ActionStep(idleSummerTreeIds.get(i)))
            }
            add(ActionStep(paintSummerTreeIds.get(i)))
         }
            
         add(ActionStep("artist/summer_tree/finish"))
      } 
      
      // The callback only logs when the scene is running but grandpa is not spawned; the queued
      // walk home still runs.
      addCallback {
         if (!isRunning) return@addCallback
         if (!getGrandpa().isSpawned) {
            Log.error(IllegalStateException("grandpa is not spawned"))
            return@addCallback
         }
      }
      
      add(ScriptedWalk(2))
      add(WaitDoorCommand())
      add(Grandpa.HomeDoorTask(getGrandpa()).also {
         it.setWaiting(false)
         // Mode 1 enters through the monalisa home_in animation, and modes 0 and 2 through the
         // summer_tree one.
         it.setTarget(if (mode == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))  
      })
      startScript() 
   }
   
   override fun onEvent(event_ : Any?) {
      // Any non-SceneEvent argument throws ClassCastException here; the local mode shadows the
      // field and holds the event type.
      event_ as SceneEvent
      val mode =  event_.type
      if (MpLogger.rd && this.debug) p("===${this.actor.name}.onEvent($mode)")
      when(mode) {
         "interaction_response" -> {
            // A source that is not a ScriptArenaActor fails checkNotNull, and only a
            // GrandmaBenchScript source is handled.
            val source = checkNotNull(event_.source as? ScriptArenaActor)
           
            if(source !is GrandmaBenchScript) {
               return
            }
            
            eventResult = event_.code
            
            if(eventResult  == 1) {
               interaction = MonaLisaSequence(this, source, DuelScripts.StartMode.NONE)
            }
            
         } 
      }
   }
   
   
   
   override fun onSetup() {
      
      getGrandpa().setGait(
         object : WalkLoopCommandFactory(human, "artist") {
            override fun getLabel(direction: Int): String? {
               return when (direction) {
                  0 -> "artist/walk"
                  // Directions 270/315 and 180 choose mode-specific walks, and any direction not
                  // listed gets null.
                  270, 315 -> if (mode == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
                  180 -> if (mode == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                  90, 135 -> "artist/diagonal_walk_45"
                  else -> null
               }
            }
         }.also { 
            it.title = null
         }
      )
      
      setTimeScale(1.2f)
      setCompleteMargin(0.1f)
      
   
       
      if (mode == 1) {
         // The scene registers as a listener before sending the request, so a reply can reach
         // onEvent. If flag 2 is unset and eventResult is still 0, mode drops to 0.
         actorState.add(this)
         actorState.play(SceneEvent("interaction_request", this, mask))
         if (!hasFlag(2) && eventResult == 0) {
            mode = 0
         }
      }
      
      val f: Point2
      val i: Int
      // Mode 1 targets node 7 at offset (-100, -20), and other modes use node 46 at (0, 0).
      if (mode == 1) {
         f = Point2(-100F, -20F)
         i = 7
      } else {
         f = Point2(0F, 0F)
         i = 46
      }  
      
      // Mode 2 with the landscape bubble hidden skips positioning and starts the script at once.
      if (mode == 2 && !arena.landscapeBubble.actor.isVisible) { 
         startScript()
         return
      }
      
      // Once flag 1 is set, later setups place the actor at the node instead of walking there.
      if (hasFlag(1)) {
         setActorDirection(1)
         spawnAtNodeOffset(i, f)
         return
      }
  
      setFlag(1)
      add(CommandGo(i, f).also { it.setForceStop(true) })
      
      if (this.mode == 0 || this.mode == 2) {
         add(ActionStep("artist/start"))
      }
      
     
   }
   
   override fun getAnimationSpeed(nTrack: Int, snapshotName: String) : Float {
      // Walk animations play at the arena actor's effective scale; others defer to the parent.
      if (isWalkAction(snapshotName)) {
         return arenaActor.effectiveScale
      }
      return super.getAnimationSpeed(nTrack, snapshotName)
   }
   

   /**
    * Unregisters the listener, clears the skin and restores the walk activity.
    */
   override fun onDispose() { 
      actorState.remove(this)
      getGrandpa().skin = null
      getGrandpa().activity = "walk"
   }
   
   
   private fun isWalkAction(name_: String): Boolean {
      return  name_ == "artist/walk" 
              || name_ == "artist/summer_tree/walk2"
              || name_ == "artist/monalisa/walk2"
              || name_ == "artist/diagonal_walk_45"
              || name_ == "artist/monalisa/diagonal_walk_from_45" 
              || name_ == "artist/diagonal_walk_from_45"
   }

   
   /**
    * Zeroes the velocity, plays the named animation on track 0 without looping and advances that
    * track on each update.
    */
   inner class ActionStep(private val actionId: String) : Command() {
      
      private val description = "action($actionId)"
      
      override fun start() {
         val v0 = commandFactory.getVelocity()
         v0.data[0] = 0f
         v0.data[1] = 0f
         v0.data[2] = 0f
         
         if (monaLisaStarted) {
            monaLisaStarted = false
            setActorDirection(DirectionUtils.normalize(actorDirection))
         }
         
         monaLisaStarted = (actionId == "artist/monalisa/start")  
         
         tracker.playNamed(0, actionId, false)
      }
      override fun update(f: Float) {
         updateTrack(0, f)
      }
      override val name: String get() {
         return description
      }
   }
   
   
   
   
   companion object {
      /**
       * Each list holds six names, except the Mona Lisa idles with seven; onIdle reads indexes 0
       * to 5 of the summer tree lists.
       */
      private val paintSummerTreeIds = AnimationNames.buildNames("artist/summer_tree/paint_", 6, 1)
      private val idleSummerTreeIds = AnimationNames.buildNames("artist/summer_tree/idle_", 6, 1)
      val  paintMonaLisaIds = AnimationNames.buildNames("artist/monalisa/paint_", 6, 1)
      val idleMonaLisaIds = AnimationNames.buildNames("artist/monalisa/idle_", 7, 1)
   
   }
   
 
 
}
