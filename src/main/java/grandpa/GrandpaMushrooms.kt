/*
 * Runs an ambient scene in which grandpa wanders the village and stops to pick or kick mushrooms.
 * On an idle tick `onIdle` either plays one mushroom action or plans one walking step. A step
 * picks an angle, turns it into a delta and clips that delta against the viewport edges and the
 * slanted, top and bottom world borders. A "hard" impact runs its own reaction instead of the
 * step: `ViewportImpact` respawns grandpa at a screen side, and `BorderEscape` searches for a turn
 * that clears every border. `doStart` installs the walk setup, home animations and start tasks,
 * and `doFinish` removes them.
 */
package grandpa

import landscape.spine.ActorInfo
import landscape.spine.Curve
import app.arena.DirectionUtil
import actor.command.CommandGo
import actor.command.WaitDoorCommand
import geom.GeometryUtil
import geom.Line
import geometry.Point2
import landscape.LandscapeNest
import logging.Log
import app.ids.Random
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import time.units.AnimationNames
import debug.DebugFlags
import util.DirectionUtils
import util.Interpolator
import app.village.human.HomeAnimNames
import village.HomeCommands
import app.village.human.NewHomeInCommand
import app.village.human.NewHomeOutCommand
import app.village.human.TurnCommand
import app.village.human.VillageHuman
import app.ui.item.MapGuideItem
import kotlin.math.sqrt

class GrandpaMushrooms: grandpa.ActorSceneBase("grandpa_mushrooms") {
	/**
	 * Set with 50% chance on a walking tick and consumed on the next `onIdle`, so at most one
	 * mushroom action follows each step; it is cleared before the action runs.
	 */
	private var pluckTurn = false

	/**
	 * Three minutes (180000 ms); after this much elapsed time, a viewport exit while facing
	 * direction 1 sends grandpa home instead of respawning him.
	 */
	private val maxIdleMs = 3*60*1000L

	/**
	 * Both border X values are reduced by 50 in their getters, so the slanted border runs from
	 * x=140 at the top Z to x=85 at the bottom Z.
	 */
	private val borderTopX = 190f

	private val borderBottomX = 135f

	// Slanted border line from the top limit to the bottom limit
	private val borderLine by lazy {
		Line(Point2(getBorderTopX(), getTopZ()), Point2(getBorderBottomX(), getBottomZ()))
	}

	override fun isIdle(): Boolean {
		// Only the summer and autumn contexts drive this scene, and never while the scene context
		// is blocked.
		return !sceneContext.isBlocked()
			&& (contextName == "summer" || contextName == "autumn")
	}

	override fun isNonRotationAnim(baseAnim: String): Boolean {
		// Mushroom walk clips other than the home_ ones, and the idle clips, count as
		// non-rotating.
		return (baseAnim.contains("mushrooms/walk") && !baseAnim.startsWith("home_"))
				|| baseAnim.contains("mushrooms/idle")
	}

	override fun onIdle() {
		if (pluckTurn) {
			pluckTurn  = false
			chooseMushroomAction()
			return
		}
		val random = kotlin.random.Random.Default
		pluckTurn = random.nextFloat() < 0.5f
		// A position already past x 500 or the far limit is corrected before the new step is
		// planned from it.
		handleGoneTooFar()
		val nextAngle = chooseAngle()
		// Horizontal angles get a long stride of 100–400 units, and the other angles a short one
		// of 50–75.
		var delta: Point2 = if (DirectionUtil.isHorizontal(nextAngle)) {
			human.getDeltaAt(nextAngle, random.nextFloat() * 300f + 100f)
		} else {
			human.getDeltaAt(nextAngle, random.nextFloat() * 25f + 50f)
		}

		val pos = human.getWorldPositionXZ()
		val currentAngle = (arenaActor as? VillageHuman)?.getAngleText()
		p("doThinking(), delta=$delta, pos=$pos, currentAngle=$currentAngle, nextAngle=${nextAngle}")

		// If only one impact exists, it wins; a border impact with no positive distance wins
		// outright. Otherwise a distance-less viewport impact wins, or else the shorter delta
		// does: a viewport delta of 120 loses to a border delta of 80.
		fun findNearestImpact(delta: Point2): Impact? {
			val impact1 = findViewportImpact(delta)
			val impact2 = findBorderImpact(delta)

			return when {
				impact1 == null && impact2 == null -> null
				impact1 == null -> impact2
				impact2 == null -> impact1
				else -> {
					if (impact2.hasDistance) {
						val delta1 = impact1.delta
						val delta2 = impact2.delta
						if (!impact1.hasDistance) impact1
						else if (sqrt(delta1.values()[0] * delta1.values()[0] + delta1.values()[1] * delta1.values()[1])
							< sqrt(delta2.values()[0] * delta2.values()[0] + delta2.values()[1] * delta2.values()[1])) impact1
						else impact2
					} else impact2
				}
			}
		}
		val impact = findNearestImpact(delta)
		if (impact != null) {
			val isHard = impact.hard
			p("impact=$impact, isHard=${isHard}")
			// Even a soft impact shortens the step, so grandpa stops at the clip point instead of
			// crossing the line.
			delta = impact.delta
			// Only logs an overly long clipped delta; the step still goes ahead.
			if (impact.hasDistance
				&& sqrt(delta.values()[0] * delta.values()[0] + delta.values()[1] * delta.values()[1]) > 500f)
				severe("impact delta length is too long")
			// A hard impact's `perform` queues its own reaction, so the plain step is skipped.
			if (impact.hard) {
				impact.perform()
				return
			}
		}

		p("before stepgo")
		addStepGo2(grandpa.getWorldPositionXZ().add(delta))
		p("after stepgo")
	}

	/**
	 * 20% of calls start with a pause: 80% of those wait 1–3 s and the rest play look_for. Four
	 * pauses in five then end the call, so 0.2×0.8 = 16% of calls do nothing more.
	 */
	private fun chooseMushroomAction() {
		val random = kotlin.random.Random.Default
		if (random.nextFloat() < 0.2f) {
			if (random.nextFloat() < 0.8f) {
				addDelay((Random.range(1f, 3f) * 1000L).toLong())
			} else {
				clearAllTracks()
				addPlay("mushrooms/look_for")
			}
			if (random.nextFloat() < 0.8f) return
		}

		// 70% of actions handle a mushroom; the rest kick one or play it_seemed at equal weight.
		val isMushroom = random.nextFloat() < 0.7f
		var mushroomName: String? = null

		val next = when {
			isMushroom -> {
				// `mushroom_0` is picked 5% of the time, otherwise a uniform pick from the list
				// without its first entry.
				mushroomName = when {
					random.nextFloat() < 0.05f ->
						defaultMushroom
					else ->
						otherMushroomNames[random.nextInt(otherMushroomNames.size)]
				}
				val isToxic = toxicMushrooms.contains(mushroomName)
				if (isToxic) {
					Random.pickWeighted(0.4f to "mushrooms/pluck", 0.1f to "mushrooms/throw_away")
				} else
					when {
						// Each branch draws a fresh random number. A default mushroom gives
						// pluck_fun 80% of the time, and if that draw fails the next draw can
						// still give pluck_surprise at 40%.
						mushroomName == defaultMushroom && random.nextFloat() < 0.8f ->
							"mushrooms/pluck_fun"
						random.nextFloat() < 0.4f ->
							"mushrooms/pluck_surprise"
						else ->
							"mushrooms/pluck"
					}
			}
			else -> {
				Random.pickWeighted(
					0.5f to pickKickAnimation(),
					0.5f to "mushrooms/it_seemed")
			}
		}

		// Clears queued tracks so the chosen clip plays at once and not after older queued work.
		clearAllTracks()
		if (isMushroom) {
			checkNotNull(mushroomName)
			// The attachment is set and cleared by callbacks placed around the play, so the
			// mushroom is shown only while that clip plays from the queue.
			addCallback { grandpa.attachedNode.setAttachment("mushroom", mushroomName as String) }
			addPlay(next)
			addCallback { grandpa.attachedNode.setAttachment("mushroom", "") }
			return
		}
		addPlay(next)
	}

	/**
	 * Walks toward the origin with `CommandGo(2, …)` in move mode 1, waits for the door and enters
	 * the home; `onStartTasksDone` then runs the queued tasks.
	 */
	private fun goHome() {
		val goHome = CommandGo(2, Point2(0f, 0f))
		goHome.setMoveMode(1)
		addCommand(goHome)
		addTask(WaitDoorCommand())
		addTask(NewHomeInCommand())
		onStartTasksDone()
	}

	/**
	 * Smooth walking with backward steps allowed, to an absolute world destination.
	 */
	private fun addStepGo2(dst: Point2) {
		p("addStepGo(), dst=$dst")
		val go = CommandGo(dst)
		go.setSmooth(true)
		go.setAllowBackward(true)
		addCommand(go)
	}

	/**
	 * The path is lengthened by 50 so that a border within 50 of the target also counts. Only
	 * borders whose behind side holds that end are intersected. The cut is pulled back 50, which
	 * keeps grandpa 50 short of the line, and the shortest cut among the borders wins.
	 */
	private fun findBorderImpact(delta: Point2): Impact? {
		val path = Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ().add(delta)).copy()
		path.extend(50f)
		// The top and bottom lines run in opposite X directions, which flips the side that
		// `isBehind` tests for each.
		val topLine = Line(Point2(0f, getTopZ()), Point2(100f, getTopZ()))
		val bottomLine = Line(Point2(100f, getBottomZ()), Point2(0f, getBottomZ()))
		val borders = arrayOf(borderLine, topLine, bottomLine)
		var distance = 0f
		var nearestDelta: Point2? = null
		for (border in borders) {
			if (GeometryUtil.isBehind(border, path.getEnd())) {
				val t = path.intersect(border)
				// A `t` above 1 lies beyond the lengthened end and is ignored.
				if (t != null && !(t > 1f)) {
					// A `t` at or below 0 means the crossing is at or behind the start: grandpa is
					// already past this border, so a hard escape is returned at once.
					if (t <= 0f) {
						val impact = BorderEscape(t, delta.scale(t))
						impact.hard = true
						return impact
					}
					val cut = path.copy()
					cut.scaleBy(t)
					cut.extend(-50f)
					if (nearestDelta != null) {
						val vector = cut.getVector()
						if (!(sqrt(vector.values()[0] * vector.values()[0] + vector.values()[1] * vector.values()[1])
								< sqrt(nearestDelta.values()[0] * nearestDelta.values()[0] + nearestDelta.values()[1] * nearestDelta.values()[1]))) {
							continue
						}
					}
					nearestDelta = cut.getVector()
					distance = t
				}
			}
		}
		if (nearestDelta != null) {
			val impact = BorderEscape(distance, nearestDelta)
			// A remaining cut shorter than 50 is not worth walking, so it is marked hard: a cut of
			// length 30 starts an escape.
			impact.hard = sqrt(nearestDelta.values()[0] * nearestDelta.values()[0] + nearestDelta.values()[1] * nearestDelta.values()[1]) < 50f
			return impact
		}
		return null
	}

	/**
	 * Only acts when x exceeds 500 or z exceeds the far limit. In `MpLogger.rd` mode it stops the
	 * parent nest's playback. Otherwise it logs the coordinates, rethrows after 500 ms in debug
	 * builds, and moves grandpa to x=0 on the reset line.
	 */
	private fun handleGoneTooFar(position: Point2? = null) {
		val pos = position ?: grandpa.getWorldPositionXZ()
		if (!(pos.values()[0] > 500f) && !(pos.values()[1] > worldContext.bounds().farLimit().value())) {
			return
		}
		if (MpLogger.rd) {
			val parent = container.parent
			(parent as LandscapeNest).setPlay(false)
			return
		}
		Log.putFloat("x", pos.values()[0])
		Log.putFloat("z", pos.values()[1])
		val e = IllegalStateException("DEFERRED 500 ms. " + "Grandpa gone way too far")
		if (DebugFlags.isDebug) {
			container.stage?.threadController?.setTimeout({ throw e }, 500L)
		}
		grandpa.setWorldX(0f)
		grandpa.setWorldZ(worldContext.bounds().resetLine().value())
		Log.logException(e)
	}

	/**
	 * Side 1 is used for a negative X delta and side 2 otherwise. The border is inset 300 from the
	 * viewport edge, so a crossing at `t` in (0,1] gives a soft clip.
	 */
	private fun findViewportImpact(delta: Point2): Impact? {
		val side = if (delta.values()[0] < 0f) 1 else 2
		val viewportBorder = getViewportBorderLine(side, 300f)
		val path = Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ().add(delta))
		val end = path.getEnd()
		if (!GeometryUtil.isBehind(viewportBorder, end)) {
			return null
		}
		val t = path.intersect(viewportBorder)
		if (t != null && !(t > 1f)) {
			if (t > 0f && t <= 1f) {
				return ViewportImpact(side, t, delta.scale(t))
			}
			// `t` ≤ 0 means grandpa is already past the inset line. He is sent 100 units along his
			// facing to the real edge (inset 0) as a hard impact, and `checkNotNull` throws if
			// that forward line misses the edge.
			val forward = Point2(DirectionUtils.sign(grandpa.getDirection()) * 100f, 0f)
			val forwardT = checkNotNull(
				Line(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ().add(forward))
					.intersect(getViewportBorderLine(side, 0f))
			)
			val impact = ViewportImpact(side, forwardT, forward.scale(forwardT))
			impact.hard = true
			return impact
		}
		return null
	}

	/**
	 * While facing direction 2 at positive X, a turn back becomes likelier near the slanted
	 * border: `t*100` of 0 maps to chance 1 and 250 maps to 0.01. Otherwise, half the time the
	 * angle is kept, and horizontal angles are nudged by ±45 to a diagonal.
	 */
	private fun chooseAngle(): Int {
		var angle = human.getAngle()
		val direction = grandpa.getDirection()
		val turnBack = if (direction == 2 && human.getWorldX() > 0f) {
			val t = Line(
				Point2(human.getWorldX(), human.getWorldZ()),
				Point2(human.getWorldX() + 100f, human.getWorldZ())
			).intersect(borderLine)
			if (t != null) {
				val chance = Interpolator.map(t * 100f, 0f, 250f, 1f, 0.01f)
				kotlin.random.Random.nextFloat() < chance
			} else false
		} else false
		val random = kotlin.random.Random.Default
		val keepAngle = random.nextFloat() < 0.5f
		if (turnBack) {
			// Reverses the heading; for example, 315 becomes 495 % 360 = 135.
			angle += 180
			return angle % 360
		}
		if (keepAngle) {
			if (DirectionUtil.isDiagonal(angle)) {
				return angle
			}
			check(DirectionUtil.isHorizontal(angle))
			return angle + if (random.nextBoolean()) 45 else -45
		}
		return DirectionUtil.pickNextAngle(angle)
	}

	/**
	 * The default line stands at x=±300 at the near Z. It is projected to the same screen X at
	 * near Z + 500. The inset viewport edge replaces it when that edge lies at or beyond it on
	 * this side. Side 2 is reversed so that `isBehind` faces the mirrored way.
	 */
	private fun getViewportBorderLine(side: Int, inset: Float): Line {
		val projector = container.getProjector()
		val nearZ = projector.getMinZ()
		val farZ = 500f + nearZ
		var nearX = DirectionUtils.sign(side) * 300f
		var farX = projector.unprojectX(projector.projectX(nearX, nearZ), farZ)
		val edgeNearX = arenaActor.getViewportEdgeX(side, nearZ) - DirectionUtils.sign(side) * inset
		val edgeFarX = arenaActor.getViewportEdgeX(side, farZ) - DirectionUtils.sign(side) * inset
		if (!(DirectionUtils.sign(side) * (edgeNearX - nearX) < 0f)) {
			nearX = edgeNearX
			farX = edgeFarX
		}
		val line = Line(Point2(nearX, nearZ), Point2(farX, farZ))
		if (side == 2) {
			line.reverse()
		}
		return line
	}

	private fun getBottomZ(): Float {
		return worldContext.bounds().bottom().value()
	}

	private fun getBorderBottomX(): Float {
		return borderBottomX - 50f
	}

	private fun getTopZ(): Float {
		return worldContext.bounds().top().value()
	}

	private fun getBorderTopX(): Float {
		return borderTopX - 50f
	}

	private fun pickKickAnimation(): String {
		return Random.pick(arrayOf("mushrooms/kick_muhomor", "mushrooms/kick_poganka"))
	}

	/**
	 * Only the sign of `distance` is exposed; `hard` decides whether `onIdle` runs `perform`
	 * instead of walking.
	 */
	private abstract class Impact(private val distance: Float, val delta: Point2) {
		var hard = false
		val hasDistance: Boolean
			get() = distance > 0f
		fun perform() {
			execute()
		}
		abstract fun execute()

		override fun toString(): String {
			return "delta=$delta"
		}
	}

	/**
	 * Grandpa walks to the clip point and waits 500 ms; a callback then relocates him. After
	 * `maxIdleMs` while facing direction 1, he is placed at the top Z on this side and sent home.
	 * Otherwise he faces this side, is placed at its X and walks 200 units further.
	 */
	private inner class ViewportImpact(private val side: Int, distance: Float, delta: Point2) : Impact(distance, delta) {
		override fun execute() {
			addStepGo2(grandpa.getWorldPositionXZ().add(delta))

			addDelay(500L)

			addCallback {
				p("Off Viewport spawn, impact.side=${DirectionUtils.toName(side)}, "
						+ " pos=${grandpa.getWorldPositionXZ()}")
				if (grandpa.getDirection() == 1 && getElapsedMs() > maxIdleMs) {
					grandpa.setWorldZ(worldContext.bounds().top().value())
					grandpa.setWorldX(getSideWorldX())
					handleGoneTooFar()
					goHome()
					return@addCallback
				}
				grandpa.setDirection(DirectionUtils.toDirection(side))
				grandpa.setWorldX(getSideWorldX())

				p(
					"new offViewportWorldX=${grandpa.getWorldX()}"
							+ ", direction=${grandpa.getDirection()}, "
							+ "viewportSideWorldX.left=${grandpa.getViewportSideWorldX(1)}"
				)
				handleGoneTooFar()

				grandpa.setAngle(if (grandpa.getDirection() == 2) 0 else 180)
				val go = CommandGo(Point2(grandpa.getWorldX() + DirectionUtils.sign(grandpa.getDirection()) * 200f, grandpa.getWorldZ()))
				addCommand(go)
			}
		}

		/**
		 * Takes `getOffViewportWorldX` but never nearer the centre than ±300 on this side.
		 */
		fun getSideWorldX(): Float {
			val viewportSideWorldX = DirectionUtils.sign(side) * 300f
			val grandpaViewportWorldX = grandpa.getOffViewportWorldX(side)
			return when {
				DirectionUtils.sign(side) * (grandpaViewportWorldX - viewportSideWorldX) < 0f ->
					viewportSideWorldX
				else -> grandpaViewportWorldX
			}
		}

		override fun toString(): String {
			return "View, " + super.toString() + ", side=" + DirectionUtils.toName(side)
		}
	}

	private inner class BorderEscape(distance: Float, delta: Point2)
		: Impact(distance, delta) {
		/**
		 * Relative turns are tried from smallest to largest: ±45, ±90, ±135, 180. Vertical results
		 * are skipped while the front border is closed. Only turns whose 50-unit step meets no
		 * border are kept, and none kept is an error.
		 */
		override fun execute() {

			val deltaAngles = arrayOf(
				4f to -45,
				4f to 45,
				3f to -90,
				3f to 90,
				2f to -135,
				2f to 135,
				1f to 180
			)
			val currentAngle = human.getAngle()

			val isFrontBorder = human.getWalkArea().getFrontBorder().isOpen()

			p("searching for way out...")
			val newDeltas = ArrayList<Pair<Float, Int>>()
			for (deltaAngle in deltaAngles) {
				val relAngle = deltaAngle.second
				// Adding 360 keeps the modulo non-negative: 0 − 45 + 360 = 315.
				val nextAngle = (currentAngle + relAngle + 360) % 360
				if (DirectionUtil.isVertical(nextAngle) && !isFrontBorder) {
					p("vertical angle skipped, angle=$nextAngle")
				} else {
					val reactionDelta = human.getDeltaAt(nextAngle, 50f)
					val impact = findBorderImpact(reactionDelta)
					if (impact != null) {
						p("relAngle=$relAngle, impact=$impact, reactionDelta=$reactionDelta")
					}
					if (impact == null) newDeltas.add(deltaAngle.first to nextAngle)
				}
			}

			if (newDeltas.isEmpty()) {
				Log.putString("pos", grandpa.getWorldPositionXZ().toString())
				Log.putInt("currentAngle", currentAngle)
				error("Border hard impact. No way out found.")
			}

			var nearestDelta = newDeltas.first()

			// With a closed front border, a diagonal survivor that changes side is replaced by the
			// first survivor whose angle is a multiple of 180, if there is one.
			if (!isFrontBorder && DirectionUtil.isDiagonal(nearestDelta.second)
				&& DirectionUtil.getSide(currentAngle) != DirectionUtil.getSide(nearestDelta.second)) {
				val nearestInnerDelta = newDeltas.find { it.second % 180 == 0 }
				if (nearestInnerDelta != null) {
					check(DirectionUtil.getSide(nearestInnerDelta.second) == DirectionUtil.getSide(nearestDelta.second))
					nearestDelta = nearestInnerDelta
				}
			}
			val bestAngle = nearestDelta.second
			val reactionDelta = human.getDeltaAt(bestAngle, 50f)

			p("after hard impact, delta=$reactionDelta, bestAngle=$bestAngle")

			addStepGo2(grandpa.getWorldPositionXZ().add(reactionDelta))
		}

		override fun toString(): String {
			return "Border, " + super.toString()
		}
	}

	override fun getScale6() = 2f

	companion object {
		/**
		 * Only the names in `toxicMushrooms` take the pluck/throw_away branch.
		 */
		private val mushroomNames = AnimationNames.generate("mushroom_", 16, 0)

		private val otherMushroomNames = mushroomNames.copyOfRange(1, mushroomNames.size)

		private val defaultMushroom = "mushroom_0"

		private val toxicMushrooms = arrayOf(
			"mushroom_1", "mushroom_2", "mushroom_4", "mushroom_6", "mushroom_7", "mushroom_8",
			"mushroom_12", "mushroom_13", "mushroom_14"
		)
	}

	/**
	 * Removes the actor info and home animations installed by `doStart`.
	 */
	override fun doFinish() {
		p("GrandpaMushrooms.doFinish()")
		grandpa.setActorInfo(null)
		grandpa.setHomeAnims(null)
	}

	/**
	 * Installs the mushroom walk item, its rotation clip and home clips, then faces direction 2.
	 * Start mode 1 places grandpa 200 below the top Z value; otherwise he is queued to come out of
	 * the home and turn.
	 */
	override fun doStart() {
		p("GrandpaMushrooms.doStart()")
		grandpa.setActorInfo(ActorInfo().apply {
			setName("mushrooms")
			setWalkItem(MapGuideItem("mushrooms").apply {
				setWalkAnim("mushrooms/walk")
				setWalkSpeed(0.55f)
				setStepStartFrame(7)
				setStepEndFrame(5)
				// Front and back speeds scale with the arena actor, while the start/stop offsets
				// scale with grandpa.
				setFrontSpeed(Curve(arenaActor.getScale() * 8f))
				setBackSpeed(Curve(arenaActor.getScale() * 6.1f))
				setStartOffsets(mapOf(
					DirectionUtil.AngleKind.DIAGONAL to mapOf(
						DirectionUtil.Side.FRONT to Curve(Point2(0.55f, 4.95f).scale(grandpa.getScale())),
						DirectionUtil.Side.BACK to Curve(Point2(11.13f, 3.5f).scale(grandpa.getScale())),
					)
				))
				setStopOffsets(mapOf(
					DirectionUtil.AngleKind.DIAGONAL to mapOf(
						DirectionUtil.Side.FRONT to Curve(Point2(3.57f, 3f).scale(grandpa.getScale())),
						DirectionUtil.Side.BACK to Curve(Point2(2.17f, 1.28f).scale(grandpa.getScale())),
					)
				))
			})
			setRotationAnim("mushrooms/rotation/180")
			setFlags(ActorInfo.Flags().apply {
				setUseGhosting(false)
				forceAnimBlending = true
			})
		})
		grandpa.setHomeAnims(HomeAnimNames(
			homeOutAnim = "mushrooms/home_out",
			homeInAnim = "mushrooms/home_in"
		))

		grandpa.setAnimGroup("walk")
		grandpa.setDirection(2)

		if (isStartMode(1)) {
			setStartMode(1)
			startFrom(Point2(0f, worldContext.bounds().top().value() - 200f))
		} else {
			addTask(WaitDoorCommand())
			addTask(HomeCommands.Exit())
			addTask(NewHomeOutCommand())
			addTask(TurnCommand())
		}
	}
}
