/*
 * Runs the village scene: the tree, house, door, seasonal parts and spawners go into the arena's
 * depth-ordered container at init, and the characters are created and started on attach. Attach
 * also subscribes to landscape-context and weather changes, and detach undoes this by disposing
 * the container's children, the actors and the listeners. The lateinit actor fields and the actors
 * list are filled only by addActors, so launchActors, reappearActors and createActorsPreloadTask
 * must run after it. Debug-flag changes are posted to the renderer thread, and onEnter restarts
 * the actors after a long absence.
 */
package village

import geometry.Color2
import geometry.Point2
import geometry.Rect2
import sheep.Sheep2
import app.landscape.insects.Butterfly
import app.landscape.insects.InsectLandscape
import bench.BenchController
import dragon.Dragon
import sound.AudioHandle
import app.abduction.Ufo
import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.arena.BaseArena
import app.bird.BirdSpawner
import app.cat.Cat
import app.cow.Cow
import app.horse.Horse
import app.raltenia.PigActor
import app.season.landscape.SeasonalLandscapePart
import app.village.ChickenController
import app.village.grandma.GrandmaActor
import app.village.house.HousePart
import app.village.moroz.GiftManager
import app.village.moroz.MorozActor
import app.village.moroz.SantaActor
import color.ColorConverter
import fairytale.scene.BabaYagaActor
import fairytale.scene.WitchActor
import garland.GarlandObject
import grandpa.Grandpa
import scene.UpdateDelta
import landscape.spine.SpineActor
import levels.VillageLevelRegistry
import navigation.NavMesh
import rs.core.MpLogger
import rs.core.p
import rs.core.event.DeltaEvent
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.lib.mp.gl.actor.ZOrderContainer
import rs.lib.mp.gl.actor.ZOrderInserter
import rs.lib.mp.pixi.CurveBatch
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.ui.Tooltip
import stork.StorksPart
import snowman.SnowmanLandscapePart
import debug.DebugFlags
import platform.Platform
import time.Clock
import village.bird.migratory.MigratoryBirdsPart
import village.bunny.BunnySpawner
import village.dog.DogActor
import village.dragonfly.DragonflyPart
import village.mouse.MouseSpawner
import village.tractor.Tractor
import village.tree.TreeWindController
import grandpa.GrandpaScheduleScene
import routes.WalkPaths
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageArena: BaseArena() {
	/**
	 * These lateinit actor fields are assigned only in addActors, which runs on attach; reading
	 * one earlier throws UninitializedPropertyAccessException.
	 */
	lateinit var chickenFlock: ChickenController
	lateinit var benchController: BenchController
	lateinit var grandpa: Grandpa
	lateinit var grandma: GrandmaActor
	lateinit var dog: DogActor
	lateinit var cat: Cat
	lateinit var horse: Horse
	lateinit var cow: Cow
	lateinit var pig: PigActor
	lateinit var house: HousePart
	lateinit var tractor: Tractor
	lateinit var ufo: Ufo
	lateinit var yaga: BabaYagaActor
	lateinit var witch: WitchActor
	lateinit var dragon: Dragon
	lateinit var santa: SantaActor
	lateinit var moroz: MorozActor
	lateinit var cat2: Cat
	/**
	 * Must stay above assetLoader: the next initializer calls getActorSettings, which reads this
	 * field, and Kotlin runs property initializers in declaration order.
	 */
	private val resourceLoader = NavGraphOverlay(this)
	private val assetLoader = VillageLevelRegistry(getActorSettings())
	val eventHandler = ActorFactory(this)
	/**
	 * Runs after assetLoader and eventHandler are both built, so the registry gets the factory
	 * before any attach calls attachAll on it.
	 */
	init { assetLoader.actorFactory = eventHandler }
	val sceneNodes = VillageDoor()
	val valueHolder = TreeWindController()

	/** The tree and its wind, under the name the tree's scenes reach it by. */
	val treeHolder: TreeWindController
		get() = valueHolder

	/** Who shakes the apple tree (grandpa's apple tree scene). */
	val authState = village.tree.TreeShakeState(valueHolder)
	private val particles = StumpPart()
	val weatherState = WellPart()
	val landscapeBubble = SnowmanLandscapePart()
	/**
	 * Filled by addActors in creation order and emptied by disposeActors; findActor, getCharacters
	 * and reappearActors all read this one list.
	 */
	private val actors = ArrayList<ArenaActor>()
	val touchHandler = MilkBowl(this)
	val soundEffects = StorksPart()
	val butterflies = InsectLandscape()
	val sprites = DragonflyPart()
	val sheep = Sheep2()
	val decorations = BirdSpawner()
	private val clouds = MigratoryBirdsPart()
	val fogEffect = MouseSpawner()
	val birds = BunnySpawner()
	val fireflies = GiftManager()
	private val coordinatesTooltip = Tooltip("info")
	val scriptLauncher = ScriptLauncher(this)
	val tools = VillageArenaTools(this)
	val actorTracker = ActorTracker(this)
	/** The village's actor interactions (grandma milking the cow...). */
	val interactionManager = VillageInteractionManager(this)
	private val walkPaths = WalkPaths(this)
	private val grandpaSchedule = GrandpaScheduleScene.Schedule()
	private val winterActivities = WinterActivities(this)
	private val guests = VillageGuests(this)
	/** Whether taps on the villagers are reported. */
	var tapEnabled = true
	/** The arena's sprites are kept in depth order (its container is a ZOrderContainer). */
	private var sortable = false
	/**
	 * The projector starts muted unless the landscape is playing. The two debug-flag listeners
	 * subscribed here are removed in onDispose through the same function references.
	 */
	override fun onInit() {
		name = "arena"
		projector.setMuted(!landscape.isPlay())
        spineManager = RsSpineManager(context.engine)

        // One variable is reused for both flags; each subscription is made before it is
        // reassigned.
        var baseThreadController = DebugFlags.ignoreActors
		baseThreadController.onChange(::onIgnoreActorsChange)
		baseThreadController = DebugFlags.showCoordinatesTooltip
		baseThreadController.onChange(::onShowCoordinatesTooltipChange)

		sortable = true

		addChild2(valueHolder)

		house = HousePart(1220f).apply {
			vectorX = 362.75f
			vectorY = 595.85f
			this@VillageArena.addChild2(this)
		}

		addChild2(sceneNodes)

        val coverPart = SeasonalLandscapePart("house_ground_cover", 1220f)
        addChild2(coverPart)

        val garland = GarlandObject("garland_mc").apply {
            distance = 1220f
            visible = true
        }
		addChild2(garland)

		addChild2(particles)
		addChild2(weatherState)
		addChild2(landscapeBubble)
		addChild2(soundEffects)
		addChild2(butterflies)
		addChild2(sprites)
		addChild2(sheep)
		addChild2(decorations)
		addChild2(clouds)
		addChild2(fogEffect)
		addChild2(birds)
		addChild2(fireflies)

		// The snow layer exists only when the context enables seasons; otherwise it is never
		// created.
		if (context.isSeasonEnabled) {
			val snowLayer = WinterSnowLayer()
			addChild2(snowLayer)
		}
	}

	override fun onDispose() {
		p("[${landscape.info?.id}] === VillageArena.doDispose()")
		// A second dispose throws instead of releasing the projector and spine manager twice.
		if (disposed) throw IllegalStateException("VillageArena is already disposed")
		projector.dispose()
        var baseThreadController = DebugFlags.ignoreActors
		baseThreadController.unsubscribe(::onIgnoreActorsChange)
		baseThreadController = DebugFlags.showCoordinatesTooltip
		baseThreadController.unsubscribe(::onShowCoordinatesTooltipChange)
		super.onDispose()
		spineManager.dispose()
		p("[${landscape.info?.id}] === ~VillageArena.doDispose()")
	}

	override fun onEnter() {
		p("VillageArena.doAppear()")
		// Acts only when lastActiveTime is a number and the gap exceeds reappearThresholdMs. For
		// example, a release build last active 6 minutes ago gives 360000 > 300000, so the door is
		// closed, the actors release their resources and they are launched again. A NaN time skips
		// all of this.
		if (!Clock.isNaN(landscape.lastActiveTime) && Clock.now() - landscape.lastActiveTime > reappearThresholdMs) {
			if (sceneNodes.isOpen()) {
				sceneNodes.close()
			}
			reappearActors()
			launchActors()
		}
	}

	override fun onDeactivate() {
		p("VillageArena.doDisappear()")
	}

	override fun onShallowAttach() {
		p("[${landscape.info?.id}] === VillageArena.doAfterAttach()")
		// The z-order inserter is attached to the container before addActors puts any actor into
		// it.
		ZOrderInserter.attach(getContainer())
		getActorFactory().attachAll(getLandscape3())
		resourceLoader.updateVisibility()
		landscape.context.onChange.add(::onLandscapeContextChange)
		val lv = landscape.landscapeView
		lv.context.weather.onChange.add(::onWeatherChange)
		// The bench controller is created before the actors, and addActors must precede
		// launchActors, which reads the lateinit fields.
		benchController = BenchController(this)
		addActors()
		launchActors()
		updateInteractive()
		if (MpLogger.rd) runDebugChecks()

		p("[${landscape.info?.id}] === ~VillageArena.doAfterAttach()")
	}

	override fun onDetach() {
		p("[${landscape.info?.id}] === VillageArena.doDetach()")
		coordinatesTooltip.removeFromParent()
		// The motion listener is removed only if updateInteractive registered it.
		if (getContainer().onMotion.has(::onContainerMotion)) getContainer().onMotion.remove(::onContainerMotion)
		touchHandler.detach()
		getContainer().disposeChildren()

		// Runs after disposeChildren; disposeActors checks isDisposed, so an actor already
		// disposed there is not disposed again.
		disposeActors()
		landscape.context.onChange.remove(::onLandscapeContextChange)
		landscape.landscapeView.context.weather.onChange.remove(::onWeatherChange)
        helper.stopAll()
        helper.clear()

		p("[${landscape.info?.id}] === ~VillageArena.doDetach()")
	}

	override fun onLandscapeChange(delta: LandscapeInfoDelta) {
		resourceLoader.updateVisibility()
	}

	fun onPauseChange(paused: Boolean) {
		projector.setMuted(paused)
	}

	/**
	 * Returns false when detached or when path is null, otherwise the launcher's result.
	 * "dog/walk" gives group "dog" and name "walk", and "walk" gives a null group. "a/b/c" splits
	 * into three parts and fails the check with IllegalStateException.
	 */
	fun runScript(path: String?): Boolean {
		if (!attached) return false
		if (path == null) return false
		var group: String? = null
		var name: String = path
		// "group/name" selects a script within a group
		if (path.contains("/")) {
			val parts = path.split("/")
			check(parts.size == 2)
			group = parts[0]
			name = parts[1]
		}
		return scriptLauncher.launch(group, name)
	}

	/**
	 * The container is a ZOrderContainer, which the sortable field's comment relies on.
	 */
	override fun createSprite(): DisplayObject {
		val sprite: DisplayObject = ZOrderContainer()
		sprite.name = "arena"
		return sprite
	}

	override fun getActorFactory(): VillageLevelRegistry = assetLoader

	/** The layer the village's actors and props stand in. */
	val sceneLayer: rs.lib.mp.pixi.DisplayObjectContainer
		get() = getContainer()

	/** The village's levels by area. */
	val areaMap: VillageLevelRegistry
		get() = assetLoader

	/** The landscape part that holds the snowman. */
	val snowmanHolder: SnowmanLandscapePart
		get() = landscapeBubble

	/** The arena's levels (its map of areas). */
	fun getMap(): VillageLevelRegistry = assetLoader

	/** True when [actor] is in the arena and shown. */
	fun isOnStage(actor: ArenaActor): Boolean = actor.isSpawned && actor.isVisible

	/**
	 * Called while property initializers are running (for assetLoader), so it depends on
	 * resourceLoader having been built first.
	 */
	override fun getActorSettings(): NavMesh = resourceLoader.getGraph()

	/**
	 * Returns the first actor with that name, or null when none matches or the list was cleared by
	 * disposeActors.
	 */
	fun findActor(name: String): ArenaActor? = actors.find { it.name == name }

	/** Grandpa's walk areas and route targets. */
	fun getPaths(): WalkPaths = walkPaths

	/** The actor that keeps to grandpa's track: his dog. */
	fun getGrandpaTrack(): ArenaActor = dog

	fun getSchedule(): GrandpaScheduleScene.Schedule = grandpaSchedule

	fun getWinterActivities(): WinterActivities = winterActivities

	fun getGuests(): VillageGuests = guests

	/** The arena's actors. */
	fun getCharacters(): List<ArenaActor> = actors

	/** True when [actor] is on the stage between the viewport's sides at its depth. */
	fun isInView(actor: ArenaActor): Boolean =
		actor.isSpawned && actor.worldX in actor.getViewportSideWorldX(1)..actor.getViewportSideWorldX(2)

	/**
	 * Throws ClassCastException if the landscape is not a VillageLandscape.
	 */
	fun getLandscape3(): VillageLandscape {
		return landscape as VillageLandscape
	}

    fun loadArenaAsset(path: String): AudioHandle = projector.load(path)

	/**
	 * Prefixes the path, so "cow/moo" is loaded as "village/cow/moo".
	 */
	fun loadVillageAsset(path: String): AudioHandle = projector.load("village/$path")

	// Not the part's own preload hook (that runs at init, before the actors exist: they are added on attach).
	fun createActorsPreloadTask(): RsTask {
		// Reads the lateinit actors, so it may be called only after addActors.
		val task = CompositeTask()
		task.addOrNot(soundEffects.requestCompositePreloadTask())
		task.addOrNot(grandpa.loadAsync())
		task.addOrNot(grandma.loadAsync())
		task.addOrNot(chickenFlock.roosterTask)
		task.addOrNot(cat.loadAsync())
		task.addOrNot(dog.loadAsync())
		task.addOrNot(cow.loadAsync())
		task.addOrNot(horse.loadAsync())
		task.addOrNot(ufo.loadAsync())
		task.addOrNot(yaga.loadAsync())
		task.addOrNot(witch.loadAsync())
		task.addOrNot(tractor.loadAsync())
		// This butterfly exists only to drive the preload; the lambda handed to loadAsync disposes
		// it.
		val butterfly = Butterfly(butterflies, Butterfly.Type.BUTTERFLY)
		task.addOrNot(butterfly.loadAsync { butterfly.dispose() })
		return task
	}

	private fun launchActors() {
		p("VillageArena.launchActors()")
		// Under ignoreActors, actorsDisabled or test mode, the actors stay created but are not
		// started.
		if (DebugFlags.ignoreActors.value || DebugFlags.actorsDisabled.value || DebugFlags.isTestMode) return
        chickenFlock.updateDayState()
        grandpa.initAfterLoad()
		grandma.checkMilkBowlTimeout()
		dog.subscribeScriptEvents()
        cat.queueRunScript()
		cow.scheduleWalk()
        horse.runScriptWhenLoaded()
        pig.startWandering()
        tractor.restart()
		ufo.startAbduction()
        yaga.startCycle()
        witch.startCycle()
		moroz.rescheduleIfIdle()
		santa.rescheduleIfIdle()
	}

	private fun addActors() {
		// The flock is neither added to the container nor put in actors; disposeActors and
		// reappearActors handle it separately.
		chickenFlock = ChickenController(this)
		grandpa = Grandpa(this).also { a -> getContainer().addChild(a); actors.add(a) }
		grandma = GrandmaActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		dog = DogActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		cat = Cat(this).also { a -> getContainer().addChild(a); actors.add(a) }
		horse = Horse(this).also { a -> getContainer().addChild(a); actors.add(a) }
		cow = Cow(this).also { a -> getContainer().addChild(a); actors.add(a) }
        pig = PigActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		tractor = Tractor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		ufo = Ufo(this).also { a -> getContainer().addChild(a); actors.add(a) }
		yaga = BabaYagaActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		witch = WitchActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		dragon = Dragon(this).also { a -> getContainer().addChild(a); actors.add(a) }
		santa = SantaActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		moroz = MorozActor(this).also { a -> getContainer().addChild(a); actors.add(a) }
		// The second cat gets its own name so findActor can tell it from the first, and it is set
		// inactive.
		cat2 = Cat(this).apply {
			name = "cat2"
			setActive(false)
			this@VillageArena.getContainer().addChild(this)
			actors.add(this)
		}
	}

	private fun runDebugChecks() {
	}

	/**
	 * Pauses the flock, restarts the soundEffects scripts and makes each listed actor release its
	 * resources; onEnter then calls launchActors.
	 */
	private fun reappearActors() {
		chickenFlock.pause()
		soundEffects.restartScripts()
		actors.forEach { a -> a.releaseResources() }
	}

	/**
	 * The flock is disposed first, and actors already disposed are skipped. Clearing the list
	 * makes findActor return null until addActors runs again.
	 */
	private fun disposeActors() {
		p("VillageArena.disposeActors()")
		chickenFlock.dispose()
		for (a in actors) if (!a.isDisposed) a.dispose()
		actors.clear()
	}

	/**
	 * The flag is compared with whether the listener is registered, so a repeated call is a no-op.
	 * Turning it off disables interaction and removes the listener. Turning it on sets a 5000 ms
	 * tooltip timeout, initialises the tooltip once and makes the hit rect span the viewport; an
	 * 800×600 viewport gives Rect2(0, 0, 800, 600).
	 */
	private fun updateInteractive() {
		val b = DebugFlags.showCoordinatesTooltip.value
		val wasSet = getContainer().onMotion.has(::onContainerMotion)
		if (b == wasSet) return
		if (!b) {
			getContainer().isInteractive = false
			getContainer().onMotion.remove(::onContainerMotion)
			return
		}

		coordinatesTooltip.apply {
			isInteractive = false
			setTimeout(5000L)
			if (!isInitialized()) init()
		}
		getContainer().hitRect = Rect2(0f, 0f, landscape.viewportWidth.toFloat(), landscape.viewportHeight.toFloat())
		getContainer().isInteractive = true
		getContainer().onMotion.add(::onContainerMotion)
	}

	fun onContainerMotion(e: PointerEvent) {
		// && binds tighter than ||, so this acts on an up action, or on a move that is stopped.
		if (e.isUpAction || e.isStopped && e.isMoveAction) {
			val global = Point2()
            val p = landscape.requireParent()
			// The point is converted twice: into the landscape parent's space to place the
			// tooltip, and into the container's space for the camera to unproject into model
			// coordinates.
			p.globalToLocal(Point2(e.localX, e.localY), global)
			val local = Point2()
			getContainer().globalToLocal(Point2(e.localX, e.localY), local)
			val model = landscape.camera.unproject(local)

			val tooltip = coordinatesTooltip
			// Each coordinate is rounded to a whole number, so 123.6 and 45.2 show as "124, 45".
			tooltip.setText("%.0f".format(model.values[0]) + ", " + "%.0f".format(model.values[1]))
			if (tooltip.parent == null) p.addChild(tooltip)
			tooltip.validate()
			// The tooltip is centred horizontally above the point; a width of 80 at global x 300
			// gives x 260, and its bottom edge sits on the point.
			tooltip.x = global.values[0] - tooltip.width / 2
			tooltip.y = global.values[1] - tooltip.height
			tooltip.showImmediately()
		}
		// Set for every event, including those that did not update the tooltip.
		e.preventDefault = true
	}

	fun onIgnoreActorsChange(stop: Boolean) {
		// The work is posted to the renderer thread. When stop is true the actors are disposed and
		// recreated but not started; when false they are launched, and launchActors itself still
		// checks the flag.
		requireStage().renderer.threadController.post {
			if (stop) {
				disposeActors()
				addActors()
			} else {
				launchActors()
			}
		}
	}

	fun onShowCoordinatesTooltipChange(show: Boolean) {
		// Posted to the renderer thread like the ignore-actors handler; updateInteractive ignores
		// a value that already matches.
		requireStage().renderer.threadController.post {
			updateInteractive()
		}
	}

	private fun onLandscapeContextChange(e: Any?) {
		// The cast throws unless the event is a DeltaEvent carrying an UpdateDelta. Only full
		// updates or time changes reschedule the flock's sleep.
		val delta = (e as rs.core.event.DeltaEvent).delta as UpdateDelta
		if (!delta.all && !delta.timeChanged) return
		chickenFlock.scheduleSleep()
	}

	private fun onWeatherChange(e: Any?) {
		val hasRain = context.weather.current.precipitation.isRain()
		if (hasRain) {
			// The check stops repeated weather events from restarting an already playing "rain"
			// event; any non-rain precipitation stops it.
			if (!helper.isPlaying("rain")) {
				helper.play(AnimationPlayer.SceneEvent("rain", null), 8000)
			}
		}
		else {
			helper.stop("rain")
		}
	}

	fun toggleActorTrace(actor: SpineActor, show: Boolean) {
		// Does nothing when the trace state already matches show. Showing adds a green CurveBatch
		// named after the actor, such as "dog_trace"; hiding removes and disposes it, and
		// checkNotNull holds because a trace exists on that branch.
		val attached = actor.curveBatch != null
		if (attached == show) return
		if (show) {
			val trace = CurveBatch(landscape.camera, getContainer())
			trace.colors = arrayOf(Color2(0f, 1f, 0.2f, 1f))
			trace.alpha = 1f
			trace.lineWidth = 2f
			trace.name = actor.name + "_trace"
			getContainer().addChild(trace)
			actor.curveBatch = trace
		} else {
			val trace = checkNotNull(actor.curveBatch)
			getContainer().removeChild(trace)
			trace.dispose()
			actor.curveBatch = null
		}
	}

	companion object {
		var ignoreActors = false
		/** Shows the snowman in winter whenever it was built (set for debugging). */
		var isSnowmanForced = false
		/**
		 * Chosen once when the companion loads: 5000 ms with rd logging, otherwise 300000 ms (five
		 * minutes).
		 */
		private val reappearThresholdMs = if (MpLogger.rd) 5000L else 300000L

		/** Shows the winter of the village whatever the date: its snowman (isSnowmanForced). */
		@JvmStatic
		fun setWinter(value: Boolean) {
			isSnowmanForced = value
		}
	}

	/** The gifts waiting to be unwrapped. */
	fun getGiftController(): GiftManager = fireflies

	/**
	 * Reads house, which is set in onInit; calling this before init throws.
	 */
	fun getKennel(): app.village.house.Kennel = house.kennel

	/** The milk bowl grandma serves. */
	val milkBowl: MilkBowl
		get() = touchHandler

	/** The house door. */
	val door: VillageDoor
		get() = sceneNodes
}
