/*
 * Queues a pull-up routine for grandpa on the tree: some failed starts, a start, repeated
 * pull-ups, a failing rep and the end. Each step plays the same animation name on grandpa and on
 * the tree actor. Once the tree has loaded, it attaches the map controller to its branch slot. The
 * controller is detached by the closing callback, or on dispose if the scene stops early. The
 * scene itself acts as the renderer of its arena target.
 */
package grandpa

import random.RandomUtil
import script.Script
import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.command.PlayAnimationCommand
import village.tree.TreeActor
import rs.core.MpLogger

class PullUpsScene : GrandpaScene2("grandpa_pullups") {
   private val pullUpTrack: PullUpTrackBehavior by lazy {
      PullUpTrackBehavior()
   }

   init {
      this.setActivityName("activity_pullups")
   }

   private val pullUpBehavior: TreeActor
      get() {
         return this.arena.treeHolder.tree
      }


   public override val target: ArenaTarget
      get() {
         return this.pullUpTrack
      }


   protected override fun onIdle() {
      // How many failed attempts precede the real start
      val failCount: Int = RandomUtil.chooseWeighted(
         0.5F to 0,
         0.2F to 1,
         0.1F to 2,
         0.05F to 3
      )
      if (!MpLogger.rd) {
         // The range is inclusive, so a failCount of 0 still queues one failed start and 3 queues
         // four; none are queued when MpLogger.rd is set.
         for (i in 0..failCount) {
            this.addTask(PlayPullUpAnim("pull_up/start_fail"))
         }
      }

      // The callback runs in queue order, so the branch attachment is requested after the failed
      // starts and before the real start.
      this.addCallback {
         this.pullUpBehavior.load { this.addBranchBehindTrunk(it) }
      }
      this.addTask(PlayPullUpAnim("pull_up/start"))

      val repeatCount: Long = RandomUtil.longInRange(2L, 20L)
      // Inclusive range: a repeatCount of 2 queues three default pull-ups and 20 queues
      // twenty-one.
      for (i in 0L..repeatCount) {
         this.addTask(PlayPullUpAnim("pull_up/default"))
      }

      this.addTask(PlayPullUpAnim("pull_up/fail"))
      this.addTask(PlayPullUpAnim("pull_up/end"))
      this.addCallback {
         // The check avoids detaching a controller that was never attached, for example when the
         // tree had not finished loading.
         if (this.pullUpBehavior.hasAttachment(this.mapController)) {
            this.pullUpBehavior.detachActor(this.mapController)
         }
      }
      this.finishScene()
   }

   protected override fun onDispose() {
      // Mirrors the closing callback so an interrupted scene does not leave the controller
      // attached to the branch.
      if (this.pullUpBehavior.hasAttachment(this.mapController)) {
         this.pullUpBehavior.detachActor(this.mapController)
      }
   }

   private fun addBranchBehindTrunk(loaded: ArenaActor) {
      this.pullUpBehavior
         .attachToSlot(this.mapController,
            "branch_behind_trunk",
            "branch_behind_trunk",
            40.0F,
            170.0F)
   }

   inner class PlayPullUpAnim(private val animName: String) : PlayAnimationCommand(animName) {
      public override fun start() {
         super.start()
         // Grandpa and the tree start the same animation name together, which keeps the two in
         // step.
         this@PullUpsScene.pullUpBehavior.playAnimation(this.animName)
      }
   }

   private inner class PullUpTrackBehavior : ArenaTarget() {
      init {
         this.setNodeId(8)
         this.setOffset(-1.0F)
         this.setDirection(1)
         this.setExclusive(true)
      }

      protected override fun createRenderer(): Script {
         return this@PullUpsScene
      }
   }

   companion object
}
