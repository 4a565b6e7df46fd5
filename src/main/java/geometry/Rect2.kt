/*
 * An axis-aligned rectangle whose x, y, width and height are observable delegates that only raise
 * a changed flag. changeEvent fires from notifyChanged, which copyFrom, setFrom and setTo call
 * last. inflate, setBottom, divideBy, multiplyBy and the plain setters leave the flag raised until
 * some later notifyChanged, so a batch of changes produces one dispatch.
 */
package geometry

import rs.core.event.BooleanSignal
import properties.PropertyDelegate
import time.units.DelegateFactory
import kotlin.math.max

open class Rect2 {
  val changeEvent = BooleanSignal()

  /**
   * Raised by every property write and cleared only in notifyChanged.
   */
  private var changed = false

  private val xDelegate: PropertyDelegate<Float> = DelegateFactory.observable(0.0f) {
    this.changed = true;
  }

  private val yDelegate: PropertyDelegate<Float>  = DelegateFactory.observable(0.0f) {
    this.changed = true;
  }

  private val widthDelegate: PropertyDelegate<Float> = DelegateFactory.observable(0.0f) {
    this.changed = true;
  }

  private val heightDelegate: PropertyDelegate<Float> = DelegateFactory.observable(0.0f) {
    this.changed = true;
  }

  open var x: Float  by xDelegate
  open var y: Float by yDelegate
  open var width: Float by widthDelegate
  open var height: Float by heightDelegate

  constructor() {}

  /**
   * These writes go through the delegates, so a new rectangle starts with changed raised and its
   * first notifyChanged dispatches.
   */
  constructor(x: Float, y: Float, width: Float, height: Float) {
    this.x =x
    this.y = y
    this.width = width
    this.height = height;
  }

  constructor(rect: Rect2):
    this() {
    this.x = rect.x;
    this.y = rect.y;
    this.width = rect.width;
    this.height = rect.height;
  }

  fun copyFrom(rect: Rect2) {
    this.x = rect.x;
    this.y = rect.y;
    this.width = rect.width;
    this.height = rect.height;
    this.notifyChanged();
  }

  fun setBottom(f: Float) {
    // Clamps at zero: with y=10, f=4 gives height 0 and f=25 gives 15. setTop moves only y, so the
    // bottom shifts along with it.
    this.height = max(0.0f, f - this.y);
  }

  fun setTop(f: Float) {
    this.y = f;
  }

  // Dispatches the change event once if any property changed since the last dispatch
  fun notifyChanged()
  {
    if (!this.changed ) { return }
    this.changed = false
    this.changeEvent.dispatch(this)
  }


  val area: Float
    get() = this.width * this.height;

  fun contains(x: Float, y: Float): Boolean
  {
    // Edges are inclusive: a rectangle at (0,0) sized 10x10 contains (10,10).
    return this.x <= x &&
      this.y <= y &&
       x <= this.x + this.width &&
       y <= this.y + this.height;
  }

  fun setFrom(rect: Rect2) {
    this.x = rect.x;
    this.y = rect.y;
    this.width = rect.width;
    this.height = rect.height;
    this.notifyChanged();
  }

  fun unscaled(f: Float): Rect2
  {
    // Works on a copy, so this rectangle is untouched and nothing is dispatched.
    val r: Rect2 = Rect2(this);
    r.divideBy(f);
    return r;
  }

  fun divideBy(f: Float) {
    this.x /= f;
    this.y /= f;
    this.width /= f;
    this.height /= f;
  }

  fun nearlyEquals(rect: Rect2): Boolean
  {
    if (Math.abs(this.x - rect.x) > 0.001) { return false; }
    if (Math.abs(this.y - rect.y) > 0.001) { return false; }
    if (Math.abs(this.width - rect.width) > 0.001) { return false; }
    return Math.abs(this.height - rect.height) < 0.001
  }

  fun inflate(f: Float) {
    this.inflate(f, f);
  }

  /**
   * f is added on both horizontal sides and f1 on both vertical ones: x=0, width=10 with
   * inflate(1) gives x=-1, width=12.
   */
  fun inflate(f: Float, f1: Float)
  {
    this.x -= f;
    this.y -= f1;
    this.width += 2.0f * f;
    this.height += 2.0f * f1;
  }

  val bottom: Float
    get() = this.y + this.height;

  val right: Float
    get() = this.x + this.width;

  val top: Float get() = this.y;

  val negativeBottom: Float get() = -(this.y + this.height);

  val negativeRight: Float get() = -(this.x + this.width);

  fun multiplyBy(f: Float)
  {
    this.x *= f;
    this.y *= f;
    this.width *= f;
    this.height *= f;
  }

  fun scaled(f: Float): Rect2
  {
    val r: Rect2 = Rect2(this);
    r.multiplyBy(f);
    return r;
  }

  fun setTo(f: Float, f1: Float, f2: Float, f3: Float) {
    this.x = f;
    this.y = f1;
    this.width = f2;
    this.height = f3;
    this.notifyChanged();
  }


  override fun toString(): String {
    return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height;
  }

  /**
   * The JVM names are renamed so these functions do not clash with the setX-style setters
   * generated for the properties.
   */
  @JvmName("setXFn") fun setX(value: Float) { x = value }
  @JvmName("setYFn") fun setY(value: Float) { y = value }
  @JvmName("setWidthFn") fun setWidth(value: Float) { width = value }
  @JvmName("setHeightFn") fun setHeight(value: Float) { height = value }

  /**
   * Same as copyFrom, so it also notifies.
   */
  fun set(rect: Rect2) = copyFrom(rect)
}
