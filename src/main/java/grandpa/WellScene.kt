/*
 * Sends grandpa from the house to the well, where he draws water, then back home. A guide item
 * maps walking angles to bucket-carrying walk animations, and a step listener plays a bucket sound
 * on each step. TakeWaterAction plays grandpa's draw animation and turns track-5 spine events into
 * sounds. It also starts the well's own animation and copies grandpa's track time onto it each
 * update until grandpa's track completes. Dispose restores the walk gait and removes the step
 * listener.
 */
package grandpa

import landscape.spine.SpineActor
import geometry.Point2
import geometry.Vector3
import random.RandomUtil
import time.units.AnimationNames
import actor.command.DelayAction
import actor.command.WaitDoorCommand
import app.arena.EndAction
import app.arena.SpineAnimationPlayer
import app.command.Command
import app.ui.item.MapGuideItem
import app.village.human.ScriptHuman
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class WellScene : GrandpaScene2("grandpa_well") {
   private val walksWithBuckets: Boolean = true

   public override fun getBlendTime(cur: String, next: String): Float {
      // Leaving the house cuts in with no blend, entering through home_in_45 blends over 0.25
      // seconds, and anything else uses the inherited blend time.
      if (next.startsWith("home_out")) {
         return 0.0F;
      } else {
         return if (next.startsWith("home_in_45")) 0.25F else super.getBlendTime(cur, next);
      }
   }

   public override fun spawnTarget(index: Int): Pair<String, String> {
      // The direction is set before the check; only index 1 is accepted, and any other index
      // throws IllegalArgumentException.
      this.setActorDirection(1);
      if (!(index == 1)) {
         throw IllegalArgumentException("Failed requirement.");
      } else {
         return Pair("well/home_out", "open_home_out");
      }
   }


   private val wellObject: SpineActor
      get() {
         return this.arena.wellHolder.well;
      }


   protected override fun onDispose() {
      this.mapController.setDefaultGait("walk");
      this.human.eventDispatcher.remove(this::onStepStart);
   }

   protected override fun buildTasks() {
      this.setCompleteMargin(0.0F);
      this.mapController.setGuideItem(object : MapGuideItem("well") {
         // Angle 0 gives the full-bucket walk, 135 the diagonal walk, 180 the empty-bucket walk
         // and 315 the diagonal walk back; any other angle gives null.
         public override fun getLabel(angle: Int): String? {
            if (angle != 0) {
               if (angle != 135) {
                  if (angle != 180) {
                     return if (angle != 315) null else "well/diagonal_walk_from_45";
                  } else {
                     return "well/walk_empty_bucket";
                  }
               } else {
                  return "well/diagonal_walk_45";
               }
            } else {
               return "well/walk_full_bucket";
            }
         }
      });
      // With flag 1 grandpa starts at node 33 facing direction 1; otherwise he spawns through
      // index 1, the only one spawnTarget accepts, and a looping, non-instant DelayAction on node
      // 33 is queued.
      if (this.hasFlag(1)) {
         this.setActorDirection(1);
         this.placeAtNode(33);
      } else {
         this.setSpawnNode(1);
         val walkToWell: DelayAction = DelayAction(33);
         walkToWell.setLooping(true);
         walkToWell.setInstant(false);
         this.addTask(walkToWell);
      }

      this.addTask(TakeWaterAction());
      this.addTask(DelayAction(2));
      this.addTask(WaitDoorCommand());
      // Grandpa goes home through the home_in_45 animation, which gets the 0.25-second blend from
      // getBlendTime.
      val homeIn: ScriptHuman.HomeInCommand = HomeScene.HomeInAction(this.mapController);
      homeIn.setWaiting(false);
      homeIn.setTarget(Pair("well/home_in_45", "open_home_in_well"));
      this.addTask(homeIn);
      this.addTask(EndAction());
      // The listener is removed again in onDispose, so the same bound reference must be used
      // there.
      this.human.eventDispatcher.add(this::onStepStart);
   }

   // Steps are counted from 1; step 0 uses the first bucket sound as well
   private fun onStepStart(index: Int) {
      // Step 0 and step 1 both play the first bucket sound, and step 2 plays the second.
      this.soundPlayer.playSound(bucketAnims[if (index == 0) 0 else index - 1] + ".ogg", volume = 0.1F);
   }

   inner class TakeWaterAction : Command() {
      public override val name: String
         get() {
            return this.taskName;
         }


      private val taskName: String = "takeWater"

      public override fun start() {
         // checkNotNull throws IllegalStateException if the named animation cannot be played.
         val entry: SpineTrackEntry = checkNotNull(SpineAnimationPlayer.playNamed(this@WellScene.spine, 0, "well/take_water2", false));
         entry.setListener { _: SpineAnimationState, trackIndex: Int, _: SpineTrackEntry, eventName: String ->
            if (trackIndex == 5) {
               when (eventName) {
                  "pour_water" -> this@WellScene.soundPlayer.playSound("well_fill.ogg", volume = 0.5F)
                  "rotate_well_handle" -> this@WellScene.soundPlayer.playSound("well_rotate.ogg")
                  "put_buckets" -> this@WellScene.soundPlayer.playSound(RandomUtil.pick(bucketAnims) + ".ogg", volume = 0.2F)
               }
            }
         };
         this@WellScene.wellObject.playAnimation(0, "animation2", false, false);
         val position: Vector3 = this@WellScene.character.position;
         val origin: Point2 = Point2(0.0F);
         // The origin point's two coordinates go into position X and Z, leaving Y as it was.
         position.data[0] = origin.data[0];
         position.data[2] = origin.data[1];
      }

      public override fun update(dt: Float) {
         val it: SpineTrackEntry? = this@WellScene.arenaActor.trackAt(0);
         val wellTrack: SpineTrackEntry? = this@WellScene.wellObject.spine.state.getCurrent(0);
         // Keep the well animation in sync with grandpa's
         if (it != null && wellTrack != null) {
            wellTrack.setTrackTime(it.getTrackTime());
         }

         // A missing grandpa track finishes the action at once, just as a completed one does.
         if (it == null || it.isComplete()) {
            this.finish();
         }
      }
   }

   companion object {
      /**
       * Each name gets the .ogg extension where it is played as a bucket sound.
       */
      private val bucketAnims: Array<String> = AnimationNames.numbered("well_bucket_", 2, 1)
   }
}
