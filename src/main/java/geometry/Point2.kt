/*
 * A mutable 2D float vector whose x and y live in one two-element array. Most methods, such as
 * plus, minus, times, scale and rotated, return new points. normalize, clampLength, setLength,
 * copyFrom and the x and y setters change this point's array in place. Equality allows 1e-6 per
 * component, which is why hashCode is constant. fromRadius draws a random point in a disc through
 * RandomSource.
 */
package geometry

import random.RandomSource
import kotlin.math.sqrt

class Point2(x: Float, y: Float) {

  /**
   * x, y, toArray and getCoords all expose this same array, so a write through any of them changes
   * this point.
   */
  var values = floatArrayOf(x, y)
    private set

  constructor(f: Float): this(f, f)
  constructor(vec: Point2): this(vec.values[0], vec.values[1])
  constructor(arr: FloatArray): this(arr[0], arr[1])

  constructor() : this(0.0f, 0.0f)

  /** The coordinates, x then y. */
  fun toArray(): FloatArray = values

  fun copy(): Point2
  {
    return Point2(this.values[0], this.values[1]);
  }

  fun divide(f: Float): Point2
  {
    return Point2(this.values[0] / f, this.values[1] / f);
  }

  fun getComponent(i: Int): Float
  {
    return this.values[i];
  }



  /**
   * Reads mat.values as a 2x2 matrix stored column by column: x' = m0*x + m2*y and y' = m1*x +
   * m3*y. For example, values (0,1,-1,0) turn (1,0) into (0,1).
   */
  fun transform(mat: Color2): Point2
  {
      return Point2(
        mat.values[0] * this.x + mat.values[2] * this.y,
        mat.values[1] * this.x + mat.values[3] * this.y
      );


  }

  val normalizedOrZero: Point2
    get() {
      // Vectors shorter than 1e-6 give a new zero point instead of dividing by a near-zero length.
      if (sqrt(values[0] * values[0] + values[1] * values[1]) < 1e-6f) { return Point2(0.0f, 0.0f); }
      val f: Float = 1.0f / sqrt(values[0] * values[0] + values[1] * values[1]);
      return Point2(values[0] * f, values[1] * f);
    }
  /*
    * Returns true if both values are finite numbers.
     */
  val isFinite: Boolean
    get() = Math.abs(this.values[0]) <= Float.MAX_VALUE && Math.abs(this.values[1]) <= Float.MAX_VALUE;

  /**
   * Changes this point and only ever shrinks it: (3,4) with f=2 has squared length 25 > 4, so
   * scaling by 2/5 gives (1.2,1.6). Shorter vectors are left as they are.
   */
  fun clampLength(f: Float)
  {
    val l2 = this.values[0] * this.values[0] + this.values[1] * this.values[1] ;
    if (l2 > f * f)
    {
      val sf: Float = f / sqrt(l2);
      this.values[0] *= sf;
      this.values[1] *= sf;
    }
    return;
  }

  fun minusScalar(f: Float): Point2 {
    return Point2(
      this.values[0] - f,
      this.values[1] - f
    );
  }

  /*
    * Component wise subtracts other from the vector and returns the result.
     */
  operator fun minus(other: Point2): Point2 {
    return Point2(
      this.values[0] - other.values[0],
      this.values[1] - other.values[1]
    );
  }

  fun scale(value: Float): Point2 {
    return Point2(
      values[0]  * value,
      values[1] * value
    );
  }


  /**
   * Scales in place and returns this rather than a copy, so a chained call also alters the
   * receiver.
   */
  fun normalize(): Point2 {
    val f: Float = 1.0f / sqrt((this.values[0] * this.values[0] + this.values[1] * this.values[1]));
    this.values[0] *= f;
    this.values[1] *= f;
    return this;
  }


  fun plusScalar(f: Float): Point2 {
    return Point2(this.values[0] + f, this.values[1] + f);
  }

  /*
    * Component wise adds other to the vector and returns the result.
     */
  operator fun plus(other: Point2): Point2 {
    return Point2(this.values[0] + other.values[0], this.values[1] + other.values[1]);
  }

  /**
   * Copies the values of other into this vector.
   */
  fun copyFrom(other: Point2) {
    this.values[0] = other.values[0];
    this.values[1] = other.values[1];
  }


  override fun hashCode(): Int {
    // Constant, since equals compares components with a tolerance and any finer hash could split equal points.
    return 0;
  }

  override fun toString(): String {
    return "x:" + this.values[0] + " y:" + this.values[1];
  }


  fun setLength(f: Float)
  {
    // Also in place: (3,4) with f=10 gives the factor 10/5=2 and becomes (6,8).
    val f1: Float = f / sqrt(this.values[0] * this.values[0] + this.values[1] * this.values[1]);
    this.values[0] *= f1;
    this.values[1] *= f1;
  }

  fun scaledCopy(f: Float): Point2
  {
    return Point2(this.values[0] * f, this.values[1] * f);
  }

  /**
   * Component-wise, not a dot product: (2,3)*(4,5) gives (8,15).
   */
  operator fun times(other: Point2): Point2
  {
    return Point2(this.values[0] * other.values[0], this.values[1] * other.values[1]);
  }

  fun negated(): Point2
  {
    return Point2(-(this.values[0]), -(this.values[1]));
  }

  fun normalized(): Point2 {
    val f0 = this.values[0] * this.values[0] + this.values[1] * this.values[1];
    // Compares the squared length with 1e-6, so any vector shorter than 1e-3 yields zero, a wider
    // cutoff than normalizedOrZero uses.
    if ( f0 < 1e-6f) { return Point2() }
    val f1 = 1.0f / sqrt(f0);
    return Point2(values[0] * f1, values[1] * f1);
  }

  fun rotatedDegrees(f: Float): Point2 {
    val vector: Point2 = this.copy();
    // Counterclockwise rotation when y points up. x and y are saved first because values[0] is
    // overwritten before y is computed.
    val f0: Float = Math.toRadians(f.toDouble()).toFloat();
    val f1: Float = Math.sin(f0.toDouble()).toFloat();
    val f2: Float = Math.cos(f0.toDouble()).toFloat();
    val x: Float = vector.values[0];
    val y: Float = vector.values[1];
    vector.values[0] = x * f2 - y * f1;
    vector.values[1] = x * f1 + y * f2;
    return vector;
  }

  /**
   * Same rotation as rotatedDegrees, but f is in radians.
   */
  fun rotated(f: Float): Point2 {
    val vector: Point2 = this.copy();
    val f1: Float = Math.sin(f.toDouble()).toFloat();
    val f2: Float = Math.cos(f.toDouble()).toFloat();
    val x: Float = vector.values[0];
    val y: Float = vector.values[1];
    vector.values[0] = x * f2 - y * f1;
    vector.values[1] = x * f1 + y * f2;
    return vector;
  }

  override fun equals(other: Any?): Boolean
  {
    if (other !is Point2) { return false}
    // Each component may differ by up to 1e-6, so a==b and b==c do not imply a==c.
    if (Math.abs(this.values[0] - other.values[0]) > 1e-6f) { return false }
    if (Math.abs(this.values[1] - other.values[1]) > 1e-6f) { return false }
    return true;
  }
  companion object {
    fun fromRadius(f0: Float): Point2 {
      val f1: Float = RandomSource.nextFloat() * 360.0f;
      // Scaling f0 by the square root of the random value spreads points evenly over the disc's
      // area when nextFloat is uniform on [0,1). A linear radius would crowd them near the centre.
      val f2: Float = Math.sqrt(RandomSource.nextFloat().toDouble()).toFloat() * f0;
      return Point2(f2, 0.0f).rotatedDegrees(f1);
    }
  }

  var x: Float
    get() = this.values[0]
    set(value) { this.values[0] = value }

  var y: Float
    get() = this.values[1]
    set(value) { this.values[1] = value }

  fun getCoords(): FloatArray = values

  operator fun times(f: Float): Point2 = Point2(x * f, y * f)

  operator fun minus(f: Float): Point2 = Point2(x - f, y - f)

  operator fun div(f: Float): Point2 = Point2(x / f, y / f)
}
