/*
 * Runs grandpa building a snowman beside navigation node 8, and is idle only in a winter context.
 * If a snowman already stands and flag 2 is unset, buildTasks leaves early. Otherwise it resets
 * the snowman's script and spawns grandpa, or walks him, to a fixed spot off node 8. It then waits
 * for the snowman assets and plays three build parts that animate grandpa and the snowman
 * together. The last part records the build time and clears the building state; dispose also
 * clears that state if the scene stops midway.
 */
package grandpa

import geometry.Point2
import geometry.Vector3
import script.Script
import actor.command.DelayAction
import actor.command.WaitDoorCommand
import actor.command.CommandGo
import app.arena.EndAction
import app.command.Command
import app.village.human.TurnCommand
import snowman.Snowman
import rs.lib.mp.spine.SpineObject

class SnowmanScene : GrandpaScene2("grandpa_snowman") {
   /**
    * Set when the scene leaves early and again once the last part is built.
    */
   private var exitRequested = false

   private val snowman: Snowman
      get() {
         return this.arena.snowmanHolder.snowman
      }

   private val snowmanSpine: SpineObject
      get() {
         return this.snowman.spine
      }

   public override fun isIdle(): Boolean {
      // An empty world context always gives false; otherwise only the context named winter counts
      // as idle.
      if (!this.worldContext.isEmpty()) {
         return this.contextName == "winter"
      } else {
         return false
      }
   }

   protected override fun onIdle() {
      this.addTask(EndAction())
   }

   public override fun onInit() {
      super.onInit()
      // Starts the asset load that WaitAttachmentsAction later waits on.
      this.snowman.loadAsync()
   }

   protected override fun onDispose() {
      // Only a build left unfinished is undone here; in debug the half-built snowman is also
      // hidden.
      if (this.snowman.isBuilding()) {
         if (isDebug) {
            this.snowman.setVisible(false)
         }

         this.snowman.setBuilding(false)
      }
   }

   protected override fun buildTasks() {
      if (this.snowman.isVisible()) {
         // An existing snowman ends the scene unless flag 2 is set, in which case it is hidden so
         // a fresh one can be built.
         if (!(this.hasFlag(2))) {
            this.exitRequested = true
            this.exitScene()
            return
         }

         this.snowman.setVisible(false)
      }

      val script: Script? = this.snowman.getScript()
      if (script != null) {
         script.reset()
      }

      // Spot next to node 8 where grandpa builds the snowman
      val buildSpot: Point2 = Point2(100.0F, -81.0F)
      // With flag 1 grandpa appears at the spot already facing direction 2; otherwise he is
      // attached, may stretch first, walks there with a stop and then turns to direction 2.
      if (this.hasFlag(1)) {
         this.spawnAtNodeOffset(8, buildSpot)
         this.setActorDirection(2)
      } else {
         this.attachHuman()
         if (this.settings.shouldStretch() && !this.human.hasCarryItem()) {
            this.addTask(StretchAction())
         }

         val walkToSpot = CommandGo(8, buildSpot)
         walkToSpot.setWithStop(true)
         this.runCommand(walkToSpot)
         this.addTask(TurnCommand(2))
      }

      this.addCallback {
         this.snowman.setBuilding(true)
         // Grandpa's depth is one unit below the snowman's: for a node y of 300 the snowman gets Z
         // 220 and grandpa 219.
         this.arenaActor.setWorldZ(this.navigator.getNode(8).point.data[1] + -80.0F - 1)
      }
      // No build part may start before the snowman and its spine have loaded.
      this.addTask(WaitAttachmentsAction())
      this.addTask(BuildSnowmanAction("part_1"))
      this.addTask(BuildSnowmanAction("part_2"))
      this.addTask(BuildSnowmanAction("part_3"))
      this.addTask(DelayAction(2))
      this.addTask(WaitDoorCommand())
      this.addTask(this.createIdleCommand())
      this.addTask(EndAction())
      this.spineObject.setUseCulling(false)
   }

   inner class BuildSnowmanAction(animId: String) : Command() {
      private val animId: String

      private val label: String

      init {
         this.animId = animId
         this.label = "action(" + this.animId + ")"
      }

      public override fun start() {
         val position: Vector3 = this@SnowmanScene.character.position
         // Each part starts with the character's position reset to zero on all three axes.
         position.data[0] = 0.0F
         position.data[1] = 0.0F
         position.data[2] = 0.0F
         // Both animations use the owner's speed scale, so grandpa and the snowman stay matched at
         // any speed.
         this@SnowmanScene.arenaActor.playAnimation(0, "snowman/" + this.animId).timeScale = this.owner.getSpeedScale()
         val nodePoint: Point2 = this@SnowmanScene.navigator.getNode(8).point
         val snowman: Snowman = this@SnowmanScene.snowman
         snowman.setVisible(true)
         snowman.setScale(this.actor.getScale())
         // The snowman sits 90 units along X and 80 below in Z from node 8; a node at (200, 300)
         // puts it at X 290, Z 220.
         snowman.setWorldX(nodePoint.data[0] + 90.0F)
         snowman.setWorldZ(nodePoint.data[1] + -80.0F)
         snowman.setDirection(this.actor.getDirection())
         this@SnowmanScene.snowmanSpine.setUseCulling(false)
         snowman.playAnimation(0, this.animId).timeScale = this.owner.getSpeedScale()
      }

      public override fun update(dt: Float) {
         // finishPart is handed to schedule on every update; only the part_3 command acts in it.
         this.schedule(0, dt) { this.finishPart() }
      }

      public override val name: String
         get() {
            return this.label
         }


      private fun markBuilt() {
         // Clearing the building flag here means a later dispose leaves the finished snowman
         // visible.
         this@SnowmanScene.setActorDirection(2)
         this@SnowmanScene.exitRequested = true
         this@SnowmanScene.snowman.setBuilding(false)
         this@SnowmanScene.worldModel.clock.setGmtTimestamp("snowman_build_timestamp")
      }

      // The last part completes the snowman
      private fun finishPart() {
         if (this.animId == "part_3") {
            this.markBuilt()
         }
      }
   }

   inner class WaitAttachmentsAction : Command() {
      /**
       * Finishes only once the snowman reports loaded; if its spine is still not loaded at that
       * point, it throws IllegalStateException instead.
       */
      public override fun update(dt: Float) {
         if (this@SnowmanScene.snowman.isLoaded()) {
            if (!this@SnowmanScene.snowmanSpine.isLoaded()) {
               throw IllegalStateException("Check failed.")
            } else {
               this.finish()
            }
         }
      }

      public override val name: String
         get() {
            return this.taskName
         }


      private val taskName: String = "waitAttachments"
   }

   companion object
}
