/*
 * Runs a scene in which a human character flies a kite: onInit builds the kite, a 15-point main
 * rope and two 8-point loose strings as landscape actors and loads their textures asynchronously.
 * chooseTimeline and onIdle queue commands; UnrollBehavior attaches physics rope shapes and
 * lengthens their joints, while RollUpBehavior shortens them, detaches the shapes and eases the
 * kite onto center_obj. While attached, each onUpdate sets the wind, pins the rope anchor to
 * object_l and applies a righting torque; otherwise the kite is snapped to center_obj. The
 * attached flag, rollAmount and jointIds are shared by these paths.
 */
package grandpa

import geometry.Point2
import math.MathUtils
import actor.command.DelayAction
import actor.command.WaitDoorCommand
import actor.command.WalkScript
import app.arena.EndAction
import app.command.Command
import app.village.human.ScriptHuman
import app.village.human.TurnCommand
import j5.Physics
import color.ColorTransformUtils
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import util.DirectionUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class GrandpaKiteScene : ActorSceneBase("grandpa_kite") {
	/**
	 * Makes the kite visible and finishes in onStart, so it takes no update frames.
	 */
	inner class ShowKiteBehavior : Command() {
		override val name = "showKite"

		override fun onStart() {
			kiteActor.isVisible = true
			finish()
		}
	}

	inner class RollUpBehavior : Command() {
		override val name = "rollUp"

		override fun onStart() {
			// rollAmount is shared with UnrollBehavior, so each behavior resets it on start.
			rollAmount = 0.0.toFloat()
			tracker.playNamed(0, "stand", true)
		}

		override fun onUpdate(dt: Float) {
			rollAmount += dt
			// Joint length falls linearly from 1 to 0 over 5 time units; for example rollAmount
			// 2.5 gives 2.5 / 5 = 0.5, so the factor is 0.5.
			val factor = 1.0.toFloat() - MathUtils.clamp(rollAmount / 5.0.toFloat(), 0.0.toFloat(), 1.0.toFloat())
			applyJointLengthFactor(factor)
			// Shapes are detached once the factor reaches 0; attached then stays false, so this
			// runs only once per roll-up.
			if (attached) {
				if (rollAmount >= 5.0.toFloat()) {
					detachRopeShapes()
				}
			}
			var stopPos = false
			if (!attached) {
				val centerPoint = arenaActor.findPoint("center_obj")
				// The rest angle is MAX_TILT_ANGLE with its sign flipped by the actor's facing
				// direction.
				val tilt = MAX_TILT_ANGLE * -DirectionUtils.getDirectionFactor(actor.direction)
				// Exponential easing toward center_obj: each update keeps exp(-4·dt) of the
				// remaining offset, so with dt 0.25 about 37% remains.
				kiteActor.worldX = centerPoint.values[0] + (kiteActor.worldX - centerPoint.values[0]) * exp(-4.0.toFloat() * dt)
				kiteActor.worldY = centerPoint.values[1] + (kiteActor.worldY - centerPoint.values[1]) * exp(-4.0.toFloat() * dt)
				kiteActor.rotation = MathUtils.lerpAngle(tilt, kiteActor.rotation, exp(-4.0.toFloat() * dt))
				// Stays false while the rope is attached, so the command cannot end before
				// detaching.
				stopPos = abs(kiteActor.worldX - centerPoint.values[0]) < 1.0.toFloat() && abs(kiteActor.worldY - centerPoint.values[1]) < 1.0.toFloat() && abs(kiteActor.rotation - 0.0.toFloat()) < 1.0.toFloat()
			}
			updateUntil(dt) { stopPos }
		}
	}

	inner class UnrollBehavior : Command() {
		override val name = "unroll"

		override fun onStart() {
			rollAmount = 0.0.toFloat()
			// Shapes are attached first so jointIds is filled before the joint lengths are set;
			// they start at factor 0 and grow from there.
			attachRopeShapes()
			applyJointLengthFactor(0.0.toFloat())
			tracker.playNamed(0, "stand", true)
		}

		override fun onUpdate(dt: Float) {
			rollAmount += dt
			// Factor rises from 0 to 1 over 5 time units; the command's end test becomes true once
			// rollAmount reaches 5.
			val factor = MathUtils.clamp(rollAmount / 5.0.toFloat(), 0.0.toFloat(), 1.0.toFloat())
			applyJointLengthFactor(factor)
			val flag = rollAmount >= 5.0.toFloat()
			updateUntil(dt) { flag }
		}
	}

	override fun onIdle() {
		val time = getTime()
		// After 18 time units the human walks to node 2, rolls the kite up and goes home. Before that
		// his run to node 9 and back to node 3 is queued again on each idle.
		if (time > 18.0.toFloat()) {
			addCommand(WalkScript("walk"))
			addCommand(DelayAction(2))
			addCommand(RollUpBehavior())
			addCommand(WaitDoorCommand())
			val script = createHomeInCommand()
			script.setWaiting(false)
			addCommand(script)
			addCommand(EndAction())
			return
		}
		addCommand(WalkScript("run"))
		addCommand(DelayAction(9))
		addCommand(DelayAction(3))
	}

	override fun onInit() {
		super.onInit()
		// Kite quad in local units; points[2] at (0, 60) is the vertex that the ropes are later
		// joined to.
		val kitePoints = arrayOf(Point2(0.0.toFloat(), -33.0.toFloat()), Point2(22.0.toFloat(), 0.0.toFloat()), Point2(0.0.toFloat(), 60.0.toFloat()), Point2(-22.0.toFloat(), 0.0.toFloat()))
		val kiteBatch = Convex()
		kiteBatch.color = 0xffffff
		kiteBatch.points = kitePoints
		kiteBatch.uvs = arrayOf(Point2(0.5.toFloat(), 0.0.toFloat()), Point2(1.0.toFloat(), 0.3548387.toFloat()), Point2(0.5.toFloat(), 1.0.toFloat()), Point2(0.0.toFloat(), 0.3548387.toFloat()))
		this.kiteActor = LandscapeActor(landscapeView, kiteBatch)
		this.container.addChild(kiteActor)
		actors.add(kiteActor)
		this.kiteActor.isVisible = false
		this.kiteActor.coordinateSpace = 1
		kiteActor.worldX = this.container.worldX
		// Places the kite so that vertex points[2] sits at y = -300: -300 - 60 gives -360.
		kiteActor.worldY = -300.0.toFloat() - kiteBatch.points[2].values[1]
		kiteActor.worldZ = this.container.worldZ
		kiteActor.rotation = 0.0.toFloat()
		val shapePoints = ArrayList<Point2>()
		// Placeholder rope points 20 units apart, starting 50 above the container;
		// attachRopeShapes overwrites all 15 before the physics shape is made.
		for (i in 0..14) {
			val px = this.container.worldX
			val py = this.container.worldY - 50.0.toFloat() - i * 20.0.toFloat()
			shapePoints.add(Point2(px, py))
		}
		val curve = Path(actorModel.renderContext.textureManager, actorModel.scale)
		curve.color = 0xffffff
		curve.lineWidth = 1.0.toFloat()
		curve.subdivisions = 4
		curve.points = shapePoints.toTypedArray()
		ropeActor = LandscapeActor(landscapeView, curve)
		this.container.addChild(ropeActor)
		actors.add(ropeActor)
		this.ropeActor.isVisible = false
		this.ropeActor.coordinateSpace = 1
		this.ropeActor.worldX = 0.0.toFloat()
		this.ropeActor.worldY = 0.0.toFloat()
		this.ropeActor.worldZ = this.container.worldZ
		// free string points
		val freePoints1 = ArrayList<Point2>()
		// Eight points from the kite's points[2] vertex, 36 units apart; attachRopeShapes later
		// collapses them onto one point.
		for (i in 0..8 - 1) {
			freePoints1.add(Point2(kiteActor.worldX + kiteBatch.points[2].values[0], kiteActor.worldY + kiteBatch.points[2].values[1] + i * 36.toFloat()))
		}
		val freeRopeBatch1 = Path(actorModel.renderContext.textureManager, actorModel.scale, true)
		freeRopeBatch1.color = 0xffffff
		freeRopeBatch1.lineWidth = 4.0.toFloat()
		freeRopeBatch1.subdivisions = 4
		freeRopeBatch1.points = freePoints1.toTypedArray()
		freeRopeActor1 = LandscapeActor(landscapeView, freeRopeBatch1)
		this.container.addChild(freeRopeActor1)
		actors.add(freeRopeActor1)
		this.freeRopeActor1.isVisible = false
		this.freeRopeActor1.coordinateSpace = 1
		this.freeRopeActor1.worldX = 0.0.toFloat()
		this.freeRopeActor1.worldY = 0.0.toFloat()
		this.freeRopeActor1.worldZ = this.container.worldZ
		// free string 2 points
		val freePoints2 = ArrayList<Point2>()
		for (i in 0..8 - 1) {
			// Same layout as the first string, but 24 units apart.
			freePoints2.add(Point2(kiteActor.worldX + kiteBatch.points[2].values[0], kiteActor.worldY + kiteBatch.points[2].values[1] + i * 24.toFloat()))
		}
		val freeRopeBatch2 = Path(actorModel.renderContext.textureManager, actorModel.scale, true)
		freeRopeBatch2.color = 0xffffff
		freeRopeBatch2.lineWidth = 4.0.toFloat()
		freeRopeBatch2.subdivisions = 4
		freeRopeBatch2.points = freePoints2.toTypedArray()
		freeRopeActor2 = LandscapeActor(landscapeView, freeRopeBatch2)
		this.container.addChild(freeRopeActor2)
		actors.add(freeRopeActor2)
		this.freeRopeActor2.isVisible = false
		this.freeRopeActor2.coordinateSpace = 1
		this.freeRopeActor2.worldX = 0.0.toFloat()
		this.freeRopeActor2.worldY = 0.0.toFloat()
		this.freeRopeActor2.worldZ = this.container.worldZ
		// load textures
		val task = SpriteTreeDiskLoadTask(landscapeView.renderStage, worldModel.assetPath + "/kite", 4)
		// Textures are set only when loading finishes, so the actors can show untextured until
		// then.
		task.onFinishSignal.listen {
			val spriteTree = task.spriteTree
			kiteBatch.textureMapper = spriteTree.getTextureForKey("rhomb_classic")
			freeRopeBatch1.pointMapper = spriteTree.getTextureForKey("rope1")
			freeRopeBatch2.pointMapper = spriteTree.getTextureForKey("rope2")
		}
		task.start()
	}

	override fun onDispose() {
		super.onDispose()
		// Joint ids are dropped before the actors are disposed, so no later length update reaches
		// them.
		this.jointIds.clear()
		for (actor in actors) {
			actor.dispose()
		}
		actors.clear()
	}

	override fun chooseTimeline() {
		// With flag 1 the human moves to 2 and shows the kite; otherwise he waits for the door,
		// spawns, shows the kite and leaves home. Both paths then turn and unroll.
		if (hasFlag(1)) {
			moveTo(2)
			addCommand(ShowKiteBehavior())
		}
		else {
			addCommand(WaitDoorCommand())
			addCommand(ScriptHuman.SpawnCommand())
			addCommand(ShowKiteBehavior())
			addCommand(HomeOutCommand())
		}
		addCommand(TurnCommand(1))
		addCommand(UnrollBehavior())
	}

	override fun onUpdate(ms: Long) {
		super.onUpdate(ms)
		if (attached) {
			val windFactor = worldModel.context.windFactor
			val physicsBridge = Physics.engine.getPhysics()
			// Wind strength scales the context wind factor by 50.
			physicsBridge.setWind(landscapeView.windModel.windDirection, windFactor * 50.0.toFloat(), 0.0.toFloat())
			val objLeftPos = arenaActor.findPoint("object_l")
			// Pins the first body of the rope to object_l every frame, which anchors that rope end
			// at the human's point.
			physicsBridge.setBodyPosition((ropeActor.getPhysicsBody().get(0) as Number).toLong(), objLeftPos.values[0], objLeftPos.values[1])
			// wrap the rotation into [-PI, PI) and turn the kite back towards upright
			val a = (kiteActor.rotation + PI.toFloat()) % (2.0.toFloat() * PI.toFloat())
			val d = (if (a < 0.0.toFloat()) a + 2.0.toFloat() * PI.toFloat() else a) - PI.toFloat()
			val b = PI.toFloat() * 0.5.toFloat() - abs(d)
			val b2 = -sign(d) * (PI.toFloat() * 0.5.toFloat() - b)
			kiteActor.applyTorque(b2 * 90.0.toFloat())
		}
		else if (this.commandProcessor.currentCommandClass != RollUpBehavior::class) {
			val centerPoint = arenaActor.findPoint("center_obj")
			kiteActor.worldX = centerPoint.values[0]
			kiteActor.worldY = centerPoint.values[1]
			kiteActor.worldZ = this.container.worldZ
			kiteActor.rotation = MAX_TILT_ANGLE * -DirectionUtils.getDirectionFactor(this.container.direction)
		}
		for (actor in actors) {
			// Copies the container's color transform onto each scene actor every frame.
			ColorTransformUtils.applyColorTransform(this.container.content.requestColorTransform(), actor.content.requestColorTransform())
		}
	}

	private fun attachRopeShapes() {
		// Guard so repeated calls do not add shapes or joint ids twice.
		if (attached) {
			return
		}
		attached = true
		val kiteBatch = kiteActor.content as Convex
		kiteActor.addConvexShape(3.0.toFloat(), 0.5.toFloat(), 1.0.toFloat(), 0.3.toFloat(), -1.2.toFloat(), -25.0.toFloat())
		val point_l = arenaActor.findPoint("object_l")
		val kitePos = kiteActor.worldPositionXY
		// World position of vertex points[2] after applying the kite's rotation, used as the rope
		// end.
		val topPoint = kitePos.add(kiteBatch.points[2].rotate(kiteActor.rotation))
		val curveBatch = ropeActor.content as Path
		// lay the rope out straight from the anchor point to the kite
		for (i in 0..14) {
			// Linear interpolation: i = 0 is object_l and i = 14 is the kite vertex.
			curveBatch.points[i] = point_l.add(topPoint.sub(point_l).scale(i.toFloat() / 14.0.toFloat()))
		}
		ropeActor.isVisible = true
		jointIds.addAll(ropeActor.addRopeShape(curveBatch.lineWidth, 0.1.toFloat(), Point2(0.0.toFloat(), 10.0.toFloat()), 0.0.toFloat(), true, true))
		// Joins rope index 14, the point laid at the kite vertex, to the kite at points[2].
		kiteActor.addJointBall(ropeActor, 0, 14, kiteBatch.points[2], Point2(0.0.toFloat(), 0.0.toFloat()))
		val freeRopeBatch1 = this.freeRopeActor1.content as Path

		// Both loose strings start collapsed onto the kite vertex and are joined to the kite by
		// their index 0.
		freeRopeBatch1.points.fill(topPoint)
		freeRopeActor1.isVisible = true
		jointIds.addAll(this.freeRopeActor1.addRopeShape(curveBatch.lineWidth * 2.0.toFloat(), 0.1.toFloat(), Point2(0.0.toFloat(), 18.0.toFloat()), 1.3.toFloat(), true))
		kiteActor.addJointBall(this.freeRopeActor1, 0, 0, kiteBatch.points[2], Point2(0.0.toFloat()))
		val freeRopeBatch2 = this.freeRopeActor2.content as Path

		freeRopeBatch2.points.fill(topPoint)
		freeRopeActor2.isVisible = true
		jointIds.addAll(this.freeRopeActor2.addRopeShape(curveBatch.lineWidth * 2.0.toFloat(), 0.1.toFloat(), Point2(0.0.toFloat(), 12.0.toFloat()), 1.3.toFloat(), true))
		kiteActor.addJointBall(this.freeRopeActor2, 0, 0, kiteBatch.points[2], Point2(0.0.toFloat()))
	}

	private fun detachRopeShapes() {
		// Clearing jointIds makes later applyJointLengthFactor calls do nothing until the next
		// attach.
		this.jointIds.clear()
		this.kiteActor.removeShape()
		this.ropeActor.removeShape()
		this.freeRopeActor1.removeShape()
		this.freeRopeActor2.removeShape()
		this.freeRopeActor1.isVisible = false
		this.freeRopeActor2.isVisible = false
		this.freeRopeActor1.isVisible = false
		this.ropeActor.isVisible = false
		this.attached = false
	}

	private fun applyJointLengthFactor(factor: Float) {
		val physicsBridge = Physics.engine.getPhysics()
		// Applies one length factor to every joint recorded by attachRopeShapes.
		for (jointId in this.jointIds) {
			physicsBridge.setJointLengthFactor(jointId.toLong(), factor)
		}
	}

	companion object {
		val MAX_TILT_ANGLE = 0.6981317.toFloat()
	}

	private lateinit var kiteActor: LandscapeActor
	private lateinit var ropeActor: LandscapeActor
	private lateinit var freeRopeActor1: LandscapeActor
	private lateinit var freeRopeActor2: LandscapeActor
	/**
	 * True between attachRopeShapes and detachRopeShapes; it selects the physics path in onUpdate.
	 */
	private var attached = false
	private var rollAmount = 0.0.toFloat()
	private val actors = ArrayList<Actor>()
	/**
	 * Filled from addRopeShape results and used only for length scaling.
	 */
	private val jointIds = ArrayList<Number>()
}
