/*
 * Draws a bottom bar over the landscape screen with a credit row on the left and the weather
 * provider's name on the right, and each row opens a link when tapped. doInit fetches the location
 * model and the current landscape, attaches listeners to them and to the landscape holder, picks
 * the left row's default text, link and icon at random, and builds both rows. Later changes from
 * any of these sources only call invalidate. onUpdate then reads the current landscape and
 * forecast to refill, colour and place the rows. doInit must run before onUpdate or doDispose,
 * because both use the lateinit fields it sets.
 */
package app.ui.copyright

import platform.Platform
import weather.WeatherFormatter
import random.RandomSource
import i18n.Localizer
import device.Device
import app.location.LocationModel
import app.hud.Control
import app.landscape2.Landscape
import app.landscape2.LandscapeSwitchEvent
import app.screen2.LandscapeHudView
import scene.actors.ControlPlacement
import scene.actors.TextFieldFactory
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.IconTextRow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeViewManifest
import app.thread.Clock
import kotlin.math.floor

class CopyrightBar(private val screen: LandscapeHudView) : Control() {
  /**
   * Read only by doInit, to create the text style of both rows, so it must be assigned before
   * init.
   */
  lateinit var fontStyle: ControlPlacement
  /**
   * author, url and logo hold the defaults picked in doInit. clickUrl is rebuilt on every
   * onUpdate, and it is what a tap on the left row opens.
   */
  private var author: String? = null
  private var url: String? = null
  private var logo: SubTextureImage? = null
  private var clickUrl: String? = null
  private lateinit var location: LocationModel
  private lateinit var landscape: Landscape
  private lateinit var leftLabel: IconTextRow
  private lateinit var providerLabel: IconTextRow
  /**
   * When true, the left row is hidden and the provider row moves to the left edge.
   */
  private var hidden = false
  private var padding = 0
  private var gradientEnabled = true
  private val background = GradientQuad().apply {
    setDirection(3)
  }
  /**
   * Moves the redraw callback from the outgoing landscape to the one the screen now reports. It
   * also stores that landscape, so doDispose removes the callback from the current landscape
   * rather than a stale one.
   */
  private val landscapeListener = { event: LandscapeSwitchEvent ->
    val landscape = screen.getLandscape()
    event.oldLandscape?.viewChangedSignal?.remove(redrawCallback)
    landscape.viewChangedSignal.add(redrawCallback)
    this.landscape = landscape
    invalidate()
  }
  private val redrawCallback = { _: Any? ->
    invalidate()
  }
  private val locationListener = { _: Any? ->
    invalidate()
  }
  private val socialMotionListener: EventListener<Any?> = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      onPointer(event as PointerEvent)
    }

    fun onPointer(e: PointerEvent) {
      // A pointer index above 0 is captured and dropped, so multi-touch never triggers the link.
      if (e.actionIndex > 0) {
        e.isCaptured = true
        return
      }
      // A link opens only on an up action other than action code 3 that ends on the row itself, so
      // a press that slides off the row opens nothing. The open is posted to the main thread.
      if (e.isUpAction && e.action != 3) {
        if (leftLabel.isHit) {
          clickUrl?.let {
            Clock.mainThread.post {
              Device.openUrl(it)
            }
          }
        }
      }
    }
  }
  private val providerMotionListener: EventListener<Any?> = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      onPointer(event as PointerEvent)
    }

    fun onPointer(e: PointerEvent) {
      if (e.actionIndex > 0) {
        e.isCaptured = true
        return
      }
      if (e.isUpAction && e.action != 3) {
        if (providerLabel.isHit) {
          // The provider URL is read when the tap happens, not when the row is laid out, so the
          // link follows the latest forecast.
          val link = location.forecast.weather.current.providerUrl
          if (link != null) {
            val url: String? = link
            if (url == null) {
              severe("url missing")
              return
            }
            Clock.mainThread.post {
              Device.openUrl(url)
            }
          }
        }
      }
    }
  }

  override val styleName: String = "CopyrightBar"

  /**
   * While the gradient is on, the colour is always 0xcccccc. Otherwise free licences get 0xa0a0a0
   * and all others get 0x505050.
   */
  private fun pickColor(): Int {
    val c = if (YoModel.licenseManager.isFree)
      0xa0a0a0
    else
      0x505050
    return if (gradientEnabled) 0xcccccc else c
  }

  fun getBackgroundAlpha(): Float {
    return if (gradientEnabled) background.gradientAlpha else 1.0f
  }

  override fun onUpdate() {
    updateLabelColors()
    // The background is inserted at index 0 on the first update, so it draws beneath both rows.
    if (background.parent == null) {
      addChildAt(background, 0)
    }
    background.x = 0f
    background.y = 0f
    // Width and height are truncated to whole units before sizing the background.
    background.setSize(width.toInt().toFloat(), height.toInt().toFloat())
    val scale = requireStage().touchSystem.scale
    val socialLabel = leftLabel
    val height = 0 * scale

    var author: String? = author
    var logo: SubTextureImage? = logo
    // clickUrl is reset to the default on every pass, so a photo link from an earlier picture
    // landscape does not survive a switch.
    clickUrl = this.url
    val landscape: Landscape = screen.getLandscape()
    val landscapeInfo = landscape.info ?: throw RuntimeException("landscapeInfo is null, landscape=$landscape, landscape.isDisposed=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isContextInitialized()}")
    // For a picture landscape whose view manifest names a photo author, the credit replaces the
    // default: the author as text, the photo URL as the link, and no icon.
    if (landscapeInfo.manifest.type == "picture") {
      val manifest: LandscapeViewManifest = landscape.landscapeView.viewInfo.manifest
      val photoAuthor = manifest.photoAuthor
      if (photoAuthor != null) {
        author = photoAuthor
        clickUrl = manifest.photoUrl
        logo = null
        // pixabay and pexels links are hidden for russian accounts and restricted platforms
        if (clickUrl != null &&
          (clickUrl!!.contains("pixabay") || clickUrl!!.contains("pexels")) &&
          (YoModel.licenseManager.isRussiaAccountEstimation || Platform.isRussianBuild())
        ) {
          clickUrl = null
        }
      }
    }
    // On these builds the link and the icon are always dropped, whatever their source, so the row
    // shows text only and a tap opens nothing.
    if (Platform.isRussianBuild()) {
      clickUrl = null
      logo = null
    }
    val left = floor(padding.toFloat())
    socialLabel.isVisible = !hidden
    if (socialLabel.isVisible) {
      val leftLabel = socialLabel
      leftLabel.setText(author)
      leftLabel.setIcon(logo)
      if (logo != null) {
        leftLabel.setSpacing(4 * scale)
      }
      leftLabel.validate()
      leftLabel.x = left
      // The row is bottom-aligned and floored. For example, a bar 60 high with a row 44 high gives
      // y = 16.
      leftLabel.y = floor(this.height + height - leftLabel.height)
    }
    val providerRow = providerLabel
    updateProviderLabel()
    val providerLabel = providerRow
    providerLabel.validate()
    // The row is right-aligned inside the padding. For example, width 400, row width 120 and
    // padding 8 give x = 272.
    providerLabel.x = floor(width - providerLabel.width - padding)
    if (hidden) {
      providerLabel.x = left
    }
    providerLabel.y = floor(this.height + height - providerLabel.height)
  }

  fun setGradientEnabled(enabled: Boolean) {
    if (this.gradientEnabled == enabled) {
      return
    }
    this.gradientEnabled = enabled
    if (enabled) {
      // Enabling sets the stops to 0.65 and 0.35, and disabling zeroes both. pickColor also
      // depends on this flag, so the invalidate lets onUpdate recolour both rows.
      background.gradientStops[0] = 0.65f
      background.gradientStops[1] = 1.0f - background.gradientStops[0]
    } else {
      background.gradientStops[0] = 0.0f
      background.gradientStops[1] = 0.0f
    }
    invalidate()
  }

  override fun doDispose() {
    screen.rootView.landscapeNest.onChange.remove(landscapeListener)
    leftLabel.onMotion.remove(socialMotionListener)
    location.changeSignal.remove(locationListener)
    landscape.viewChangedSignal.remove(redrawCallback)
  }

  override fun doInit() {
    location = screen.rootView.clientController.locationModel
    location.changeSignal.add(locationListener)

    val landscapeHolder = screen.rootView.landscapeNest
    landscape = landscapeHolder.landscape
    landscapeHolder.onChange.add(landscapeListener)
    landscape.viewChangedSignal.add(redrawCallback)

    // social
    val rnd = RandomSource.nextDouble()
    var logoId: String? = null
    var url = "http://brightsky.example?ref=android"
    var siteName = "BrightSky.example"

    val locale = Localizer.getLanguage(Localizer.locale)
    val isRussia = (locale == "ru")
    if (isRussia) {
      if (RandomSource.nextDouble() < 0.5) {
        logoId = "vk-logo"
        url = "https://vk.com/brightsky"
        siteName = "BrightSky"
      }
    } else {
      when {
        rnd < 0.2 -> {
          logoId = "reddit-logo"
          url = "https://reddit.com/r/BrightSky"
          siteName = "BrightSky"
        }

        rnd < 0.4 -> {
          logoId = "instagram-logo"
          url = "https://instagram.com/brightsky"
          siteName = "BrightSky"
        }

        rnd < 0.6 -> {
          logoId = "fb-logo"
          url = "https://facebook.com/brightsky"
          siteName = "BrightSky"
        }

        rnd < 0.8 -> {
          logoId = "x-logo"
          url = "https://x.com/brightsky"
          siteName = "BrightSky"
        }
      }
    }
    this.author = siteName
    this.url = url
    val stage = requireStage()
    // The icon is looked up in the stage texture pool only when an entry was chosen. The default
    // link stays text only.
    logo = if (logoId != null) {
      stage.requireTexturePool().getRequiredImage(logoId)
    } else {
      null
    }
    val scale = stage.touchSystem.scale
    // Four units scaled and then truncated. For example, a scale of 2 gives a padding of 8 and a
    // scale of 1.5 gives 6.
    padding = (4 * scale).toInt()

    val factory = TextFieldFactory
    val labelStyle = factory.create(fontStyle)
    val iconTextRow = IconTextRow(null, labelStyle)
    this.leftLabel = iconTextRow
    addChild(iconTextRow)
    iconTextRow.isInteractive = true
    iconTextRow.name = "socialLink"
    iconTextRow.buttonMode = true
    // Both rows get the same scaled content height of 44, so their tap areas match.
    val height = 44 * scale
    iconTextRow.contentHeight = height
    iconTextRow.onMotion.add(socialMotionListener)
    // On TV the left row is shifted by 12 scaled units, and the provider row gets a border of the
    // same width.
    if (Device.isTv()) {
      iconTextRow.setOffsetX(scale * 12)
    }

    val providerLabel = IconTextRow(null, factory.create(fontStyle))
    this.providerLabel = providerLabel
    addChild(providerLabel)
    providerLabel.isInteractive = true
    providerLabel.buttonMode = true
    providerLabel.contentHeight = height
    if (Device.isTv()) {
      providerLabel.setBorderWidth(12f * scale)
    }
    providerLabel.onMotion.add(providerMotionListener)

    updateLabelColors()
  }

  /**
   * The label text is the formatted provider id, with the key "default" used when the id is null.
   * Interactivity, the listener, button mode, height and colour change only when URL availability
   * differs from the row's current state. So the listener added in doInit is never attached twice,
   * and it is removed while no URL exists.
   */
  private fun updateProviderLabel() {
    val stage = requireStage()
    val scale = stage.touchSystem.scale
    val word = location.forecast.weather.current.providerId ?: "default"
    val providerName = WeatherFormatter.formatProviderName(word)
    providerLabel.setText(providerName)
    val url = location.forecast.weather.current.providerUrl
    val isInteractive = url != null
    if (providerLabel.isInteractive != isInteractive) {
      val listener = providerMotionListener
      if (isInteractive) {
        providerLabel.onMotion.add(listener)
      } else {
        providerLabel.onMotion.remove(listener)
      }
      val providerLabel = providerLabel
      providerLabel.isInteractive = isInteractive
      providerLabel.buttonMode = isInteractive
      providerLabel.contentHeight = 44 * scale
      val color = pickColor()
      providerLabel.multColor = color
    }
  }

  /**
   * Both rows share one colour from pickColor. onUpdate calls this first, so a gradient toggle
   * recolours them on the next pass.
   */
  private fun updateLabelColors() {
    val color = pickColor()
    leftLabel.multColor = color
    providerLabel.multColor = color
  }

  companion object
}
