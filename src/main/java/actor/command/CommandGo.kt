/*
 * Builds and runs a script that walks an arena actor to a destination, planning whole steps so the
 * walk ends close to the target. The destination can be a display node plus an offset, a point, or
 * an x whose height is filled in at start. onStart finishes early when the actor is already close
 * enough. Otherwise it queues, in order: an optional pose change, a rotation or turn, a starting
 * step, the walk, an optional stop, a final turn and the removal of the indicator, then starts the
 * script. The setters must be called before start, because onStart reads each option once. The
 * stepped plan uses the actor's stride and speed curve to choose a step count and a stop distance;
 * withStop, precise and stopMode decide where the walk ends and how fast it moves.
 */
package actor.command

import animal.Animal
import animal.CatPose
import animal.TurnActivity
import app.arena.ArenaLevel
import app.arena.DirectionUtil
import app.arena.ScriptArenaActor
import app.command.Command
import app.command.PlayAnimationCommand
import app.command.ScriptCommand
import app.cow.Cow
import app.ui.item.PlacementMode
import app.village.human.RotateCommand
import app.village.human.TurnCommand
import app.village.human.VillageHuman
import util.DirectionUtils
import geometry.Point2
import grandpa.Grandpa
import landscape.spine.ActorInfo
import logging.Log
import rs.core.MpLogger
import rs.core.formatStackTrace
import rs.core.p
import village.DebugDestinationActor

/**
 * go to the point accounting the step of the actor
 * @param targetId: target display object id
 */

class CommandGo(targetId: Int, offset: Point2) : ScriptArenaActor("ScriptGo") {
    /**
     * Node id of the destination in the actor's camera transform. -1 means the destination comes
     * from finishPos or there is none.
     */
    private val targetId = targetId
    private val offset2 = offset
    /**
     * Leg the first step starts with. 0 means unset: stepOffset then uses the actor's leg, and
     * onStart may pick one at random.
     */
    private var leadingLeg = 0;
    private var noStepEffect = false;
    private var withStop = false;
    private var precise = false;
    /**
     * Makes the plain walk loop. For an actor that is not dirty, with no stop and no precision, it
     * also adds a wait on its tracks at the end.
     */
    private var forceStop = false;
    /**
     * Direction to face on arrival. 0 means no final turn.
     */
    private var targetDirection = 0;
    /**
     * The property setter gets its own JVM name so it does not clash with the explicit
     * setInstantMove function below.
     */
    @set:JvmName("setInstantMoveValue") var instantMove = false;
    /**
     * False only for the no-argument constructor. onStart then requires instantMove, which
     * withStepCount sets.
     */
    private var hasLaunchPoint = true;
    private var finishPos: Point2? = null;
    /**
     * -1 until the stepped plan sets it. A value still negative at the stop stage sends the walk
     * through the looping path.
     */
    private var stepCount = -1;
    private var allowRun = true
    private var allowTurn = true
    private var stopMode = PlacementMode.CLOSEST_TO_DST
    /**
     * Captured only when MpLogger.rd is set, so an oversized-z error can log where the command was
     * built.
     */
    private val creationStack: RuntimeException? = if (MpLogger.rd) RuntimeException() else null
    private val indicatorLazy = lazy {
        val result = DebugDestinationActor(this.arenaActor.getLandscape())
        result
    }


    constructor(targetId: Int) : this(targetId, Point2())

    constructor(finishPos: Point2) : this(-1, Point2()) {
        this.finishPos = Point2(finishPos)
    }

    constructor(x: Float) : this(-1, Point2()) {
        // A NaN y marks the height as undefined. onStart fills it from the actor's worldZ, or from
        // the level's ground height.
        this.finishPos = Point2(x, Float.NaN)
    }

    constructor() : this(-1, Point2()) {
        this.hasLaunchPoint = false
    }


    private fun startTurn(targetDirection: Int) {
        this.add(createTurnAction(targetDirection))
    }

    /**
     * Only animals and village humans can turn; any other actor throws.
     */
    private fun createTurnAction(targetDirection: Int): Command {
        val actor = this.arenaActor
        var result: Command
        if (actor is Animal) {
            result = TurnActivity(targetDirection)
        } else if (actor is VillageHuman) {
            result = TurnCommand(targetDirection)
        } else {
            throw IllegalStateException("Unexpected")
        }
        return result
    }



    /**
     * Gives the speed-curve distance for the leg that lands after stepCount steps. Legs alternate
     * between 1 and 2 via (leadingLeg - 1 + stepCount) % 2 + 1. For leadingLeg 2, that is leg 2
     * after 0 steps, leg 1 after 1 step and leg 2 after 2 steps. The command's own leg applies
     * only while the actor stands and a leg is set; otherwise the actor's current leg is used.
     */
    private fun stepOffset(stepCount: Int): Float {
        if (stepCount < 0) throw IllegalArgumentException("Unexpected stepCount")

        var leadingLeg = leadingLeg
        if (!this.arenaActor.isStanding || leadingLeg == 0) {

            leadingLeg = this.arenaActor.leadingLeg
        }
        if (leadingLeg == 0) {
            throw IllegalStateException("leadingLeg undefined")
        }
        val direction = (leadingLeg - 1 + stepCount) % 2 + 1
        return checkNotNull(this.arenaActor.speedCurve).evaluate(this.arenaActor.toDirectionalValue(direction)).toFloat();
    }

    /**
     * Gait taken from the first track's name after its last slash. A name with no slash is taken
     * whole, and an empty result falls back to the actor's gait name.
     */
    private val baseGait: String
        private get() {
            val result = this.arenaActor.trackNames[0].substringAfterLast('/')
            return if (result.isEmpty()) this.arenaActor.gaitName else result
        }

    private val indicator by indicatorLazy
    private var showDebug = MpLogger.rd

    init {
        setInteractive(false)
    }


    /**
     * Running needs both the option and a run gait on the actor. When running is not allowed,
     * stepped planning counts steps in pairs.
     */
    fun isRunAllowed(): Boolean {
        return this.allowRun && this.arenaActor.gaits.containsKey("run")
    }

    /**
     * Precise walks also force CLOSEST_TO_DST placement and scale the speed so the steps fit the
     * distance.
     */
    fun setPrecise(value: Boolean) {
        this.precise = value
    }
    /**
     * Suppresses the start step queued before the walk.
     */
    fun setNoStepEffect(value: Boolean) {
        this.noStepEffect = value
    }

    fun setLeadingLeg(value:Int) {
        if (this.leadingLeg == value) return
        this.leadingLeg = value
    }


    /**
     * Ignored while precise is set.
     */
    fun setStopMode(value: PlacementMode) {
        this.stopMode = value
    }

    fun setTargetDirection(targetDirection: Int) {
        this.targetDirection = targetDirection;
    }

    fun setInstantMove(value: Boolean) {
        this.instantMove = value
    }

    fun setForceStop(value: Boolean) {
        this.forceStop = value
    }

    private var reverseDirection = false

    /** Whether the walker ends facing away from the target direction; read by the walk setup. */
    fun setReverseDirection(value: Boolean) {
        reverseDirection = value
    }

    fun isReverseDirection(): Boolean = reverseDirection

    fun setWithStop(value: Boolean) {
        this.withStop = value
    }

    private var autoHide = false

    /** Hides the actor when the walk ends. */
    fun setAutoHide(value: Boolean) {
        this.autoHide = value
    }

    /**
     * Early exits in onStart also pass through here, so autoHide applies even when the actor never
     * moves.
     */
    override fun finish() {
        super.finish()
        if (autoHide) this.arenaActor.isVisible = false
    }

    override fun onStart() {
        this.finishPos?.let {
            // An explicit destination with z above 2000 is rejected before any other setup, after
            // logging the actor name and z.
            if (it.y > 2000) {
                Log.putString("actor.name", this.arenaActor.name)
                Log.putFloat("z", it.y)
                throw IllegalStateException("Unexpectedly large z")
            }
        }
        // A node target is resolved at start, so the walk uses where the node is now, not where it
        // was when the command was built.
        if (this.targetId != -1) {
            this.finishPos = Point2(this.arenaActor.cameraTransform.getNode(this.targetId).position.copy().plus(offset2))
        }
        val actor = this.arenaActor


        require(actor.isSpawned) { "Actor ${actor.name} is not spawned"}
        actor.startMotion()
        // A human already on the move takes its leading leg from the clip it plays.
        if (actor is VillageHuman && !actor.isStanding) actor.updateLeadingLeg()
        // An animal on the move (after a turn), or standing with no leg set (setStand clears it), takes it from its clip and phase.
        if (actor is Animal && (!actor.isStanding || actor.leadingLeg == 0)) actor.resetLeadingLeg()
        // Without a destination the walk must be instant.
        check(this.hasLaunchPoint || this.instantMove)
        // Animals must be in a CatPose to walk. Any other pose is replaced by STAND through a pose
        // activity queued first.
        if (actor is Animal) {
            val pose = actor.pose
            val value = if (pose is CatPose) pose else CatPose.STAND
            if (actor.pose != value) {
                this.add(actor.poseActivity(value))
            }
        }

        // An actor with a start clip needs a leading leg for its first step, so one is chosen at
        // random when none is set.
        if (this.leadingLeg == 0 && actor.hasStartAnimation()) {
            this.leadingLeg = DirectionUtils.randomDirection()
        }

        val finishPos = this.finishPos
        // Outside any level, a missing height is taken from the actor's worldZ, editing finishPos
        // in place. Inside a level it stays NaN and is filled from the ground boundary below.
        if (finishPos != null && finishPos.y.isNaN() && actor.levelId == ArenaLevel.LevelId.UNDEFINED_ID ) {
            val y = actor.worldZ

            finishPos.y = y
        }
        if(this.showDebug) {
            if(finishPos != null) {
                actor.requireParent().addChild(this.indicator)
                val dst = finishPos.copy();
                // The indicator draws an undefined height at the level view's size.
                if (dst.y.isNaN()) {
                    val defaultZ = actor.getLevelViewInfo().size
                    dst.y = defaultZ
                }
                this.indicator.worldPositionXZ = dst
            }

        }
        // Defaults used when there is no destination. A NaN distance makes the reached check false
        // and skips stepped planning.
        var direction = actor.direction
        var angle8 = DirectionUtil.directionToAngle(direction);
        var positionDelta: Point2? = null;
        var xAxisDistance = Float.NaN;
        var leadingLegWrong = false;
        // destination with the ground height filled in when its z is undefined
        var target = finishPos
        if(finishPos != null) {
            if(finishPos.y.isNaN()) {
                // A level is needed to look up the ground height at the destination x.
                check(actor.levelId != ArenaLevel.LevelId.UNDEFINED_ID)
                target = Point2(
                        finishPos.x,
                        actor.getLevelViewInfo().getBoundaryHeight(finishPos.x)
                )
            }
        }
        if(target != null) {
            positionDelta = target.minus(this.offsetPosition)
            val length = Math.sqrt((positionDelta.x * positionDelta.x + positionDelta.y * positionDelta.y).toDouble()).toFloat()
            // Within one unit, the actor is placed on the target and the command ends. If the
            // target direction is legal and differs from the facing, a turn is added first.
            if (length <= 1.0f) {
                actor.worldPositionXZ = target;
                if (actor.direction != this.targetDirection && DirectionUtils.isLegal(this.targetDirection)) {
                    this.add(createTurnAction(this.targetDirection))
                }
                this.finish()
                return
            }
            // Heading and 8-way angle come from the delta in image space. atan2 returns radians,
            // and multiplying by 57.29578 converts them to degrees.
            val imageVector = getImageSpaceDelta(this.arenaActor.worldPositionXZ, target)
            direction = DirectionUtils.fromX(imageVector.x)
            angle8 = DirectionUtil.angleToDirection(kotlin.math.atan2(imageVector.y, imageVector.x) * 57.29578f)

            // True when the destination lies against the current facing; the looping walk then
            // disallows omni movement.
            leadingLegWrong = DirectionUtils.fromX(imageVector.x) != actor.direction
            // Straight-line distance, except on a horizontal angle, where only the x gap counts. A
            // delta of (30, 40) gives 50, or 30 when horizontal.
            xAxisDistance = Math.sqrt((positionDelta.x * positionDelta.x + positionDelta.y * positionDelta.y).toDouble()).toFloat()
            if (DirectionUtil.isHorizontal(angle8)) {
                xAxisDistance = Math.abs(positionDelta.x);
            }
            if (target.y > 2000) {
                Log.putString("actor.name", actor.name)
                Log.putFloat("z", target.y)
                this.creationStack?.let {
                    Log.putString("construction stack", it.formatStackTrace())
                }
                throw IllegalStateException("Unexpectedly large z")
            }
        }
        val pos = this.offsetPosition;


        p("CommandGo(), pos=${pos}, dst=${finishPos}, actor.levelId=${actor.levelId.getAsString()} actor.name=${actor.name}, angle8=${angle8}, withStop=${this.withStop}");
        val gaitOverride: ActorInfo.Entry? = actor.gaitOverride?.entry()
        // Only humans with a gait override rotate in place. A vertical angle needs an override
        // marked free. Rotation happens when the 8-way angle differs from the current one.
        val checkAngleChange = gaitOverride != null
        val isHuman = actor is VillageHuman
        val turning = if (isHuman && gaitOverride != null) {
            if (DirectionUtil.isVertical(angle8) && !gaitOverride.isFree) throw IllegalStateException("CommandGo attempting vertical angle motion")
            val currentAngle = actor.currentAngle;
            p("CommandGo(), angle8=${angle8}, currentAngle8=${currentAngle}")
            checkAngleChange && angle8 != currentAngle
        } else {
            false
        }

        // A playable actor heading against its facing, with a non-zero distance and turning
        // allowed, turns before it walks.
        val turnInAir = actor.isPlayableFlag()
                && xAxisDistance > 0.000001f
                && direction != this.arenaActor.direction && this.allowTurn
        // A target direction that differs from the heading asks for a turn on arrival. It also
        // stops the reached check from ending the command early.
        val turnInTheEnd = actor.isPlayableFlag() && this.targetDirection != 0 && direction != this.targetDirection && this.allowTurn
        // A precise walk treats almost any gap as distance to cover; otherwise a gap under 5 units
        // counts as reached.
        val minDistance = if(this.precise) 0.000001f else 5f

        val reachedTarget = xAxisDistance < minDistance

        if (!turnInTheEnd && reachedTarget) {
            this.finish()
            return
        }
        // Unless step effects are off, a start step comes before the walk. A rotating human steps
        // with adjustDirection(2); a standing or air-turning actor with a start clip steps off the
        // leading leg.
        var stepAction: StepCommand? = null
        if (!this.noStepEffect) {
            if (turning) {
                val stepCommand = StepCommand()
                stepCommand.direction = actor.adjustDirection(2)
                stepAction = stepCommand
            }
            else if (actor.hasStartAnimation()
                    && (this.arenaActor.isStanding || turnInAir)
            ) {
                val stepCommand = StepCommand()
                stepCommand.direction = this.leadingLeg
                stepAction = stepCommand
            }

        }
        // distance covered by the final stop part of the walk
        var stopOffset = 0F
        var animationTimeScale_0 = 1F
        // Stop planning needs a stop, a known distance and a target not yet reached.
        if(this.withStop && !xAxisDistance.isNaN() && !reachedTarget) {
            // The stop clip is looked up as "stop", then "end", then for humans "<gait>_end". The
            // last name tried supplies the stop duration.
            var stopAnimation = this.arenaActor.buildAnimationName("stop")
            if (!this.arenaActor.spine.state.hasAnimation(stopAnimation)) {
                stopAnimation = this.arenaActor.buildAnimationName("end")

            }
            if (!this.arenaActor.spine.state.hasAnimation(stopAnimation) && isHuman) {
                stopAnimation = actor.buildAnimationName((actor as VillageHuman).gaitName + "_end")
            }


            // The current gait's clip must exist, because its duration sets the stride length.
            val currentAnimation = actor.buildAnimationName(actor.directionSuffix)
            if (!this.arenaActor.spine.state.hasAnimation(currentAnimation)) {
                throw IllegalStateException("anim not found $currentAnimation, actor=${actor.name}")
            }
            val trackDuration = actor.spine.state.getAnimationDuration(currentAnimation)
            require(trackDuration > 0.001f) { "move cycle is too short" }

            val stopDuration = this.arenaActor.spine.state.getAnimationDuration(stopAnimation)


            var startDelay = 0F
            // Distance covered by the start transition. It is counted only when a start step will
            // play.
            val transition = actor.gaitTransition
            if (transition != null && stepAction != null) {
                startDelay = transition.evaluate(this.leadingLeg).toFloat()
            }

            val curve = actor.speedCurve
            // For a dirty actor with a speed curve, n steps cover n * stepLength + startDelay +
            // stepOffset(n). n is then chosen so walkLengthBefore and walkLengthAfterDst bracket
            // the distance.
            if (actor.isDirty && curve != null) {
                val stepLength = Math.abs(actor.getStrideDistance(trackDuration))
                val stepCountMultiplier = if (this.isRunAllowed()) 1 else 2
                // A walk shorter than its gait's start (a turn from standing) takes no whole steps.
                this.stepCount = (((xAxisDistance - startDelay) / (stepCountMultiplier * stepLength)).toInt()).coerceAtLeast(0) * stepCountMultiplier
                // Example: distance 100, startDelay 10, stepLength 20 and paired steps give (90 /
                // 40).toInt() = 2 pairs, so 4 steps. stepOffset then adds the closing leg's
                // distance.
                var offset = this.stepOffset(this.stepCount)
                var stepCountAfter = this.stepCount
                var walkLengthAfterDst = stepCountAfter * stepLength + startDelay + offset
                var walkLengthBefore: Float
                var offsetAfter: Float
                // If n steps fall short, one more unit of steps gives the length past the
                // destination, and the short length becomes the length before it.
                if(walkLengthAfterDst < xAxisDistance) {
                    stepCountAfter += stepCountMultiplier
                    offsetAfter = this.stepOffset(stepCountAfter)
                    walkLengthBefore = walkLengthAfterDst
                    walkLengthAfterDst = stepCountAfter * stepLength + startDelay + offsetAfter
                } else {
                    walkLengthBefore = walkLengthAfterDst
                    offsetAfter = offset
                }
                // If the first estimate already overshoots, one unit of steps is removed, unless
                // the count is zero.
                if(this.stepCount > 0 && walkLengthBefore > xAxisDistance) {
                    this.stepCount -= stepCountMultiplier
                    offset = this.stepOffset(this.stepCount)

                    walkLengthBefore = this.stepCount * stepLength + startDelay + offset
                }

                // By here the longer plan must reach the distance; if not, the lengths are logged
                // and the command throws.
                if (walkLengthAfterDst < xAxisDistance) {
                    Log.putFloat("walkLengthAfterDst", walkLengthAfterDst)
                    Log.putFloat("length", xAxisDistance)
                    Log.putFloat("stepLength", stepLength)
                    Log.putFloat("walkLengthBeforeDst", walkLengthBefore)
                    throw IllegalStateException("CommandGo, walkLengthAfterDst > xDistance")
                }
                val stopMode = if(this.precise) PlacementMode.CLOSEST_TO_DST else this.stopMode
                // AFTER_DST takes the longer plan. CLOSEST_TO_DST takes it only when it ends
                // closer. Other modes keep the shorter one. With before 90, after 110 and distance
                // 95, CLOSEST_TO_DST keeps 90.
                if (walkLengthBefore < xAxisDistance) {
                    if (stopMode == PlacementMode.AFTER_DST || stopMode == PlacementMode.CLOSEST_TO_DST &&
                            Math.abs(walkLengthAfterDst - xAxisDistance) < Math.abs(walkLengthBefore - xAxisDistance)
                    ) {

                        this.stepCount = stepCountAfter
                        stopOffset = offsetAfter
                    } else {
                        stopOffset = offset
                    }
                } else {
                    stopOffset = offset
                }
                if(this.precise) {
                    // Ratio of the planned length to the distance: 110 planned over 100 gives 1.1.
                    // It is applied to the start step, the stepped walk and the stop.
                    animationTimeScale_0 = (startDelay  + this.stepCount * stepLength + stopOffset) / xAxisDistance
                    if (animationTimeScale_0.isInfinite()) {
                        Log.putString("actor", actor.name)
                        Log.putFloat("length", xAxisDistance)
                        throw IllegalStateException("animationTimeScale is infinite")
                    }
                }

            }
            else {
                // Without stepped planning, the stop clip's duration stands in for its distance.
                stopOffset = stopDuration
            }

        }

        if (animationTimeScale_0.isInfinite()) {
            throw IllegalStateException("Check failed.")
        }
        if (stepAction != null) {
            stepAction.speed = animationTimeScale_0
        }
        // A rotating human rotates to the 8-way angle and then steps. Other actors may play a gait
        // transition first, then turn, then step.
        if (turning) {
            this.add(ScriptCommand(RotateCommand(angle8)))
            if (stepAction != null) {
                this.add(stepAction)
            }
        } else {
            // This applies while turning in air with commands already queued, when the first
            // track's gait is walk or run and differs from the actor's gait. A transition anchored
            // at the destination is played: run/to_walk for a walking actor, run/from_walk for a
            // running one.
            if (turnInAir
                    && !this.commandProcessor.isQueueEmpty()
                    && setOf("walk", "run").contains(this.baseGait) && this.arenaActor.gaitName != this.baseGait) {
                val gaitName = this.arenaActor.gaitName
                if (gaitName == "walk") {
                    val rigidBodyName = "run/to_walk"
                    val animationCommand = PlayAnimationCommand(rigidBodyName)
                    animationCommand.setAnchor(finishPos)
                    this.add(animationCommand)
                } else if (gaitName == "run") {
                    val animationCommand = PlayAnimationCommand("run/from_walk")
                    animationCommand.setAnchor(finishPos)
                    this.add(animationCommand)
                }
            }
            if (turnInAir) {
                this.startTurn(direction)
            }
            // A human's stepped walk with its stop steps the way it faces, so it first turns to the destination.
            if (isHuman && actor.isDirty && this.withStop && !turnInAir && DirectionUtil.isHorizontal(angle8) && direction != actor.direction) this.startTurn(direction)
            if (stepAction != null) {
                this.add(stepAction)
            }
        }

        // Animals get ChangeGaitCommandHolder(true) before the walk and (false) after it, so the
        // pair brackets the walk and the stop.
        val setRotateFlag = actor is Animal
        if (setRotateFlag) {
            this.add(ChangeGaitCommandHolder(true))
        }
        if (this.withStop && positionDelta != null) {
            // The stop distance as a vector along the delta. For a node target it is taken off the
            // node offset so the walk ends where the stop begins.
            var offset = positionDelta.copy().normalize().scale(stopOffset)
            if (this.precise && !actor.isDirty) {
                offset = offset.scale(1.4f)
            }
            // A walk with no step count (an actor not moved by its steps) walks on to the destination before its stop.
            if (turnInTheEnd || this.stepCount < 0) {
                // A looping walk that may continue into a run. A precise walk adds a second,
                // non-looping walk to the same point.
                val commandWalk = ScriptedWalk()
                commandWalk.finishNode = this.targetId
                if (this.targetId != -1) {
                    commandWalk.offset = this.offset2.minus(offset)
                }
                commandWalk.finishPos = finishPos!!
                commandWalk.loops = true
                commandWalk.continueWalk = this.isRunAllowed()
                commandWalk.omniAllowed = !leadingLegWrong
                commandWalk.arrived = this.instantMove
                this.add(commandWalk)
                if (this.precise) {
                    val commandWalk2 = ScriptedWalk()
                    commandWalk2.finishNode = this.targetId
                    if (this.targetId != -1) {
                        commandWalk2.offset = this.offset2.minus(offset)
                    }
                    commandWalk2.finishPos = finishPos
                    commandWalk2.arrived = this.instantMove
                    this.add(commandWalk2)
                }
            } else {
                // Otherwise the planned steps are walked at the precise speed scale. Zero steps
                // skip the walk, so only the stop plays.
                if (this.stepCount > 0) {
                    val commandWalk = ScriptedWalk.create(this.stepCount)
                    commandWalk.finishPos = finishPos!!
                    commandWalk.speed = animationTimeScale_0
                    commandWalk.arrived = this.instantMove
                    commandWalk.resetOffset = this.precise
                    commandWalk.continueWalk = this.isRunAllowed()
                    this.add(commandWalk)
                }

            }
            if (finishPos != null) {
                // For a precise actor that is not dirty, a stop longer than the remaining distance
                // is scaled by distance over stopOffset; 20 over 40 gives 0.5.
                if (this.precise && xAxisDistance < stopOffset && !actor.isDirty) {
                    val stopWalkCommand = StopWalkCommand(this.precise, finishPos, xAxisDistance / stopOffset)
                    stopWalkCommand.setSpeedScale(animationTimeScale_0)
                    this.add(stopWalkCommand)
                } else {
                    val stopWalkCommand = StopWalkCommand(this.precise, finishPos)
                    stopWalkCommand.setSpeedScale(animationTimeScale_0)
                    this.add(stopWalkCommand)
                }
            }
        } else {
            // Without a stop, a single walk goes to the node plus its offset, or to the point. A
            // walk with no destination gets no target and relies on instantMove.
            var commandWalk =
                    if (this.stepCount > 0) ScriptedWalk.create(this.stepCount)
                    else ScriptedWalk()
            commandWalk.resetOffset = this.precise
            if (this.hasLaunchPoint) {
                if (this.targetId != -1) {
                    commandWalk.finishNode = this.targetId
                    commandWalk.offset = this.offset2
                }
                else {
                    if(finishPos == null) throw IllegalStateException("Unexpected destination")
                    commandWalk.finishPos = finishPos
                }
            }
            commandWalk.arrived = this.instantMove
            commandWalk.loops = this.forceStop
            commandWalk.continueWalk = this.isRunAllowed()
            this.add(commandWalk)
            if (turnInTheEnd) {
                this.startTurn(this.targetDirection)
            }
        }
        // A forced stop for an actor that is not dirty, and neither stops nor is precise, waits on
        // its tracks. Grandpa and Cow wait for the end of the cycle; other actors use
        // setWaitCycle.
        if (!actor.isDirty && !this.withStop && !this.precise && this.forceStop) {
            val commandWaitCycle = WaitTracksCommand()
            if (actor is Grandpa || actor is Cow) {
                commandWaitCycle.setFinishCycle(true)
            } else {
                commandWaitCycle.setWaitCycle(true)
            }
            this.add(commandWaitCycle)
        }
        if (setRotateFlag) {
            this.add(ChangeGaitCommandHolder(false))
        }


        // Queued last, so the indicator is removed after the walk, the stop and any final turn.
        this.add(object : Command() {
            override val name: String
                get() = "hide indicator"

            override fun start() {
                super.start()
                this@CommandGo.indicator.removeFromParent()
                this.finish()
            }
        })

        // Runs the queued commands; the early exits above return before reaching this.
        this.startScript()
    }

    companion object {
        /**
         * A walk with no destination that takes a set number of steps. instantMove is on because
         * onStart requires it without a launch point. The preset count survives onStart, since the
         * distance stays NaN and planning is skipped.
         */
        fun withStepCount(stepCount :Int): CommandGo {
            val result = CommandGo()
            result.stepCount = stepCount
            result.setInstantMove(true)
            return result
        }

        fun create(stepCount: Int): CommandGo = withStepCount(stepCount)
    }

    fun getNoStepEffect(): Boolean = noStepEffect

    /** Whether the walk may run where the actor has a run gait. */
    fun setFast(value: Boolean) {
        // Shares allowRun with setMoveMode, so whichever is called later wins.
        allowRun = value
    }

    /* The option forms grandpa's mushroom walk sets its steps by. */

    /** How the walker moves: 1 walks all the way (no run), any other mode may run where it can. */
    fun setMoveMode(mode: Int) {
        allowRun = mode != 1
    }

    /** A smooth walk ends with its stop clip instead of halting mid-step. */
    fun setSmooth(value: Boolean) {
        // Sets the same flag as setWithStop.
        withStop = value
    }

    /** A walk that may go backwards steps to a point behind the walker without turning round. */
    fun setAllowBackward(value: Boolean) {
        // Allowing backward motion turns off both the turn before walking and the final turn.
        allowTurn = !value
    }
}
