package village

import geometry.Point2
import geometry.Rect2
import sheep.Sheep2
import app.landscape.insects.Butterfly
import app.landscape.insects.InsectLandscape
import bench.BenchController
import dragon.Dragon
import audio.AudioHandle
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
import landscape.context.UpdateDelta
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
import time.TimeUtil
import village.bird.migratory.MigratoryBirdsPart
import village.bunny.BunnySpawner
import village.dog.DogActor
import village.dragonfly.DragonflyPart
import village.mouse.MouseSpawner
import village.tractor.Tractor
import village.tree.TreeWindController
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageArena: BaseArena() {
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
	private val resourceLoader = NavGraphOverlay(this)
	private val assetLoader = VillageLevelRegistry(getActorSettings())
	val eventHandler = ActorFactory(this)
	val sceneNodes = VillageDoor()
	val valueHolder = TreeWindController()
	private val particles = StumpPart()
	val weatherState = WellPart()
	val landscapeBubble = SnowmanLandscapePart()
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
	override fun onInit() {
		name = "arena"
		projector.setPlay(isPlay())
        spineManager = RsSpineManager(info)

        var baseThreadController = DebugFlags.ignoreActors
		baseThreadController.onChange(::onIgnoreActorsChange)
		baseThreadController = DebugFlags.showCoordinatesTooltip
		baseThreadController.onChange(::onShowCoordinatesTooltipChange)

		sortable = true

		addObject(valueHolder)

		house = HousePart(1220f).apply {
			vectorX = 362.75f
			vectorY = 595.85f
			this@VillageArena.addObject(this)
		}

		addObject(sceneNodes)

        val coverPart = SeasonalLandscapePart("house_ground_cover", 1220f)
        addObject(coverPart)

        val garland = GarlandObject("garland_mc").apply {
            distance = 1220f
            setVisible(true)
        }
		addObject(garland)

		addObject(particles)
		addObject(weatherState)
		addObject(landscapeBubble)
		addObject(soundEffects)
		addObject(butterflies)
		addObject(sprites)
		addObject(sheep)
		addObject(decorations)
		addObject(clouds)
		addObject(fogEffect)
		addObject(birds)
		addObject(fireflies)

		if (settingsHolder.layerOption.isEnabled) {
			val snowLayer = WinterSnowLayer()
			addObject(snowLayer)
		}
	}

	override fun onDispose() {
		p("[${info.id}] === VillageArena.doDispose()")
		if (disposed) throw IllegalStateException("VillageArena is already disposed")
		projector.dispose()
        var baseThreadController = DebugFlags.ignoreActors
		baseThreadController.unsubscribe(::onIgnoreActorsChange)
		baseThreadController = DebugFlags.showCoordinatesTooltip
		baseThreadController.unsubscribe(::onShowCoordinatesTooltipChange)
		super.onDispose()
		spineManager.dispose()
		p("[${info.id}] === ~VillageArena.doDispose()")
	}

	override fun onActivate() {
		p("VillageArena.doAppear()")
		if (!TimeUtil.isUnset(landscape.disappearTime) && Platform.currentTimeMs() - landscape.disappearTime > reappearThresholdMs) {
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
		p("[${info.id}] === VillageArena.doAfterAttach()")
		ZOrderInserter.attach(container)
		getActorFactory().setLandscape(getLandscape3())
		resourceLoader.updateVisibility()
		landscape.context.onChange.add(::onLandscapeContextChange)
		val lv = landscape.landscapeView
		lv.model.weather.onChange.add(::onWeatherChange)
		benchController = BenchController(arenaModel)
		addActors()
		launchActors()
		updateInteractive()
		if (MpLogger.rd) runDebugChecks()

		p("[${info.id}] === ~VillageArena.doAfterAttach()")
	}

	override fun onDetach() {
		p("[${info.id}] === VillageArena.doDetach()")
		coordinatesTooltip.removeFromParent()
		if (container.onMotion.has(::onContainerMotion)) container.onMotion.remove(::onContainerMotion)
		touchHandler.detach()
		container.disposeChildren()

		disposeActors()
		landscape.context.onChange.remove(::onLandscapeContextChange)
		landscape.landscapeView.model.weather.onChange.remove(::onWeatherChange)
        helper.stopAll()
        helper.clear()

		p("[${info.id}] === ~VillageArena.doDetach()")
	}

	override fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {
		resourceLoader.updateVisibility()
	}

	override fun onPauseChange(paused: Boolean) {
		projector.setPlay(!paused)
	}

	override fun runScript(path: String?): Boolean {
		if (!isAttached) return false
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

	override fun createSprite(): DisplayObject {
		val sprite: DisplayObject = ZOrderContainer()
		sprite.setName("arena")
		return sprite
	}

	override fun getActorFactory(): VillageLevelRegistry = assetLoader

	override fun getActorSettings(): NavMesh = resourceLoader.graph

	fun getLandscape3(): VillageLandscape {
		return landscape as VillageLandscape
	}

    fun loadArenaAsset(path: String): AudioHandle = projector.load(path)

	fun loadVillageAsset(path: String): AudioHandle = projector.load("village/$path")

	fun createPreloadTask(): RsTask {
		val task = CompositeTask()
		task.addOrNot(soundEffects.createPreloadTask())
		task.addOrNot(grandpa.createPreloadTask())
		task.addOrNot(grandma.createPreloadTask())
		task.addOrNot(chickenFlock.createPreloadTask())
		task.addOrNot(cat.createPreloadTask())
		task.addOrNot(dog.createPreloadTask())
		task.addOrNot(cow.createPreloadTask())
		task.addOrNot(horse.createPreloadTask())
		task.addOrNot(ufo.createPreloadTask())
		task.addOrNot(yaga.createPreloadTask())
		task.addOrNot(witch.createPreloadTask())
		task.addOrNot(tractor.createPreloadTask())
		val butterfly = Butterfly(butterflies, Butterfly.Kind.BUTTERFLY)
		task.addOrNot(butterfly.createPreloadTask { butterfly.dispose() })
		return task
	}

	private fun launchActors() {
		p("VillageArena.launchActors()")
		if (DebugFlags.ignoreActors.value || DebugFlags.actorsDisabled || DebugFlags.testMode) return
        chickenFlock.updateDayState()
        grandpa.initAfterLoad()
		grandma.checkMilkBowlTimeout()
		dog.subscribeScriptEvents()
        cat.queueRunScript()
		cow.scheduleWalk()
        horse.scheduleFinish()
        pig.startWandering()
        tractor.restart()
		ufo.startAbduction()
        yaga.startCycle()
        witch.startCycle()
		moroz.rescheduleIfIdle()
		santa.rescheduleIfIdle()
	}

	private fun addActors() {
		chickenFlock = ChickenController(this)
		grandpa = Grandpa(this).also { a -> container.addChild(a); actors.add(a) }
		grandma = GrandmaActor(this).also { a -> container.addChild(a); actors.add(a) }
		dog = DogActor(this).also { a -> container.addChild(a); actors.add(a) }
		cat = Cat(this).also { a -> container.addChild(a); actors.add(a) }
		horse = Horse(this).also { a -> container.addChild(a); actors.add(a) }
		cow = Cow(this).also { a -> container.addChild(a); actors.add(a) }
        pig = PigActor(this).also { a -> container.addChild(a); actors.add(a) }
		tractor = Tractor(this).also { a -> container.addChild(a); actors.add(a) }
		ufo = Ufo(this).also { a -> container.addChild(a); actors.add(a) }
		yaga = BabaYagaActor(this).also { a -> container.addChild(a); actors.add(a) }
		witch = WitchActor(this).also { a -> container.addChild(a); actors.add(a) }
		dragon = Dragon(this).also { a -> container.addChild(a); actors.add(a) }
		santa = SantaActor(this).also { a -> container.addChild(a); actors.add(a) }
		moroz = MorozActor(this).also { a -> container.addChild(a); actors.add(a) }
		cat2 = Cat(this).apply {
			setName("cat2")
			setActive(false)
			container.addChild(this)
			actors.add(this)
		}
	}

	private fun runDebugChecks() {
	}

	private fun reappearActors() {
		chickenFlock.pause()
		soundEffects.restartScripts()
		actors.forEach { a -> a.releaseResources() }
	}

	private fun disposeActors() {
		p("VillageArena.disposeActors()")
		chickenFlock.dispose()
		for (a in actors) if (!a.isDisposed()) a.dispose()
	}

	private fun updateInteractive() {
		val b = DebugFlags.showCoordinatesTooltip.value
		val wasSet = container.onMotion.has(::onContainerMotion)
		if (b == wasSet) return
		if (!b) {
			container.interactive = false
			container.onMotion.remove(::onContainerMotion)
			return
		}

		coordinatesTooltip.apply {
			interactive = false
			timeout = 5000L
			if (!isInitialized) init()
		}
		container.hitRect = Rect2(0f, 0f, landscape.viewWidth, landscape.viewHeight)
		container.interactive = true
		container.onMotion.add(::onContainerMotion)
	}

	fun onContainerMotion(e: PointerEvent) {
		if (e.isUpAction() || e.stopped && e.isMoveAction()) {
			val global = Point2()
            val p = landscape.requireParent()
			p.globalToLocal(Point2(e.localX, e.localY), global)
			val local = Point2()
			container.globalToLocal(Point2(e.localX, e.localY), local)
			val model = arenaModel.coordinateMapper.toModel(local)

			val tooltip = coordinatesTooltip
			tooltip.setText(Platform.format(model.values[0], "%.0f") + ", " + Platform.format(model.values[1], "%.0f"))
			if (tooltip.parent == null) p.addChild(tooltip)
			tooltip.prepare()
			tooltip.x = global.values[0] - tooltip.width / 2
			tooltip.y = global.values[1] - tooltip.height
			tooltip.showImmediately()
		}
		e.preventDefault = true
	}

	fun onIgnoreActorsChange(stop: Boolean) {
		stage().getThreadController().post {
			if (stop) {
				disposeActors()
				addActors()
			} else {
				launchActors()
			}
		}
	}

	fun onShowCoordinatesTooltipChange(show: Boolean) {
		stage().getThreadController().post {
			updateInteractive()
		}
	}

	private fun onLandscapeContextChange(e: DeltaEvent?) {
		val delta = (e as DeltaEvent).delta as UpdateDelta
		if (!delta.all && !delta.timeChanged) return
		chickenFlock.scheduleSleep()
	}

	private fun onWeatherChange() {
		val hasRain = arenaModel.model.weather.current.precipitation.isRain()
		if (hasRain) {
			if (!helper.isPlaying("rain")) {
				helper.play(AnimationPlayer.SceneEvent("rain", null), 8000)
			}
		}
		else {
			helper.stop("rain")
		}
	}

	fun toggleActorTrace(actor: SpineActor, show: Boolean) {
		val attached = actor.getAttachedNode() != null
		if (attached == show) return
		if (show) {
			val trace = CurveBatch(landscape.renderer, container)
			trace.color = ColorConverter.rgb(0f, 1f, 0.2f)
			trace.setAlpha(1f)
			trace.setLineWidth(2f)
			trace.setName(actor.getName() + "_trace")
			container.addChild(trace)
			actor.setAttachedNode(trace)
		} else {
			container.removeChild(checkNotNull(actor.getAttachedNode()))
		}
	}

	companion object {
		var ignoreActors = false
		private val reappearThresholdMs = if (MpLogger.rd) 5000L else 300000L
	}
}
