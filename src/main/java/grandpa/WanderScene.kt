/*
 * Lets grandpa wander at reduced animation speed, placing him on one of two fixed node lists
 * chosen at random. Between pauses he plays short idle mini-scenes. Each idle round queues a delay
 * over those nodes and a random number of mini-scenes, with an occasional sweat before and after
 * on hot days. Once 90 seconds have passed, the next round queues the closing steps instead. Heat
 * slows the mini-scene animations further. The scene listens on the event bus but ignores scene
 * events, and unsubscribes on dispose.
 */
package grandpa

import app.ids.UniqueIdPool
import actor.command.DelayAction
import actor.command.WaitDoorCommand
import app.arena.EndAction
import app.arena.EventBus
import app.command.PlayAnimationCommand

class WanderScene : GrandpaScene2("grandpa_wander"), EventBus.Listener {
   private val random: UniqueIdPool = UniqueIdPool(2)

   private var idleSpeed: Float = 1.0F

   private val idleAnims: Array<String> = arrayOf(
         "mini_scene/forgot_something",
         "mini_scene/it_seemed",
         "mini_scene/look_in_the_sky",
         "mini_scene/scratch_beard",
         "mini_scene/scratch_head",
         "mini_scene/pluck_a_flower",
         "mini_scene/thinkig_like_steve",
         "mini_scene/sweat"
      )

   /**
    * Assigned in buildTasks; reading it before then throws UninitializedPropertyAccessException.
    */
   private lateinit var points: Array<Int>

   // Scene events need no reaction here
   fun onSceneEvent(event: EventBus.SceneEvent) {
   }

   public override fun onEvent(event: Any?) {
      // Any event that is not a SceneEvent makes the cast throw ClassCastException.
      this.onSceneEvent(event as EventBus.SceneEvent);
   }

   protected override fun onDispose() {
      super.onDispose();
      this.eventBus.unsubscribe(this);
   }

   protected override fun onIdle() {
      // After 90 seconds the round queues a pause, waits for the door, runs the idle command and
      // ends the scene.
      if (this.elapsedSeconds > 90.0F) {
         this.addTask(DelayAction(2));
         this.addTask(WaitDoorCommand());
         this.addTask(this.createIdleCommand());
         this.addTask(EndAction());
      } else {
         this.addTask(DelayAction(points));
         // This runs only on hot days, and then only when the random float exceeds 0.7.
         if (this.settings.isHot() && this.rng.nextFloat() > 0.7F) {
            this.addTask(PlayAnimationCommand("mini_scene/sweat"));
         }

         val count: Int = this.rng.nextInt(2, 5);

         for (i in 0 until count) {
            val randomAnim: String = this.idleAnims[this.random.nextId(7)];
            this.addTask(PlayAnimationCommand(randomAnim));
         }

         if (this.settings.isHot() && this.rng.nextFloat() > 0.7F) {
            this.addTask(PlayAnimationCommand("mini_scene/sweat"));
         }
      }
   }

   public override fun getAnimationSpeed(track: Int, name: String): Float {
      // Only the mini-scene names take the heat-based idle speed; all other animations keep the
      // inherited speed.
      if (name in this.idleAnims) {
         return this.idleSpeed;
      }
      return super.getAnimationSpeed(track, name);
   }

   public override fun onInit() {
      super.onInit();
   }

   protected override fun buildTasks() {
      // The whole actor runs at 0.65 of normal animation speed during this scene.
      this.arenaActor.setAnimSpeed(0.65F);
      this.points = if (this.rng.nextBoolean())
         arrayOf(8, 9, 34, 2, 3, 18)
         else
         arrayOf(1, 23, 0, 5);
      if (this.hasFlag(1)) {
         // With flag 1 grandpa is placed straight onto a random node of the chosen list, without
         // attaching the human.
         this.placeAtNode(this.points.random());
      } else {
         this.attachHuman();
         if (this.settings.shouldStretch() && !this.human.hasCarryItem()) {
            this.addTask(StretchAction());
         }
      }

      super.buildTasks();
   }

   protected override fun updateSpeed(dt: Long) {
      // The speed falls linearly with heat: heat 0 gives 0.7 and heat 1 gives about 0.5.
      this.idleSpeed = -0.19999999F * this.settings.getHeat() + 0.7F;
      super.updateSpeed(dt);
   }

   public override fun findRotationAnim(walkAnim: String, forward: Boolean): String? {
      // Forward turns out of a mini-scene always use rotation/0.
      return if (walkAnim in this.idleAnims && forward) "rotation/0" else super.findRotationAnim(walkAnim, forward);
   }

   companion object
}
