/*
 * A street symbol showing a randomly picked carriage kind. When it joins the stage, its body and
 * shadow get random rotations, and its size and hit rectangle are measured from the content. Idle
 * starts play one of the numbered "baby-" clips. Ticks spawn only while the queue is empty.
 */
package app.carriage

import device.Device
import factory.SymbolFactory
import geometry.Point2
import geometry.Rect2
import kinds.SymbolKind
import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random
import random.RandomUtil
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import street.StreetLife
import time.units.AnimationNames
import symbol.StreetSymbol

class CarriageSymbol(streetLife: StreetLife): StreetSymbol(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    override fun doDispose() {
        super.doDispose()

    }

    init {
        pivotY = 85f
        baseY = 11.975f
        kind = RandomUtil.pick(SymbolKind.CARRIAGE)
        source = SymbolFactory.create()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The random angle runs from 0 to 360 degrees and is converted to radians, so the range is
        // 0 to 2π.
        checkNotNull(body).rotation = (Random.nextFloat() * 360f * PI / 180.0).toFloat()
        checkNotNull(iconShadow).rotation = (Random.nextFloat() * 360f * PI / 180.0).toFloat()
        val hitH = 30f * Device.dpScale()
        val measureH = (30f * Device.dpScale()).toInt()
        val contentSize = Point2()
        DisplayUtil.measureInto(content, contentSize)
        // Width and height take the scaled content size before the hit size is enlarged below.
        width = contentSize.values[0] * scale
        height = contentSize.values[1] * scale
        // The hit area is never smaller than the minimal touch size
        contentSize.values[0] = max(contentSize.values[0], hitH.toInt() / scale)
        contentSize.values[1] = max(contentSize.values[1], measureH / scale)
        // Origin at bottom centre, e.g. content width 20, scale 0.5, dpScale 1: max(20, 30/0.5) =
        // 60, so the rect spans -30 to 30.
        hitRect = Rect2(-0.5f * contentSize.values[0], -contentSize.values[1], contentSize.values[0], contentSize.values[1])

    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun onReset() {

    }

    override fun onIdleStart() {
        val number = RandomUtil.intRange(1, 10)
        val anim = "baby-" + AnimationNames.format(number)
        playAnim(anim, 0.7f)
    }

    override fun tick(dt: Long) {
        super.tick(dt)

        if (queueSize == 0) {
            spawnTick(dt)
        }
    }

}
