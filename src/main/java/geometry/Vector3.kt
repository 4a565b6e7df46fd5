/*
 * A mutable 3D float vector backed by one array. The arithmetic operators return new vectors,
 * while normalize and the x, y and z setters change this one. Equality allows 1e-6 per component,
 * so hashCode stays constant.
 */
package geometry

import kotlin.math.sqrt

class Vector3(x: Float, y: Float, z: Float) {

  /**
   * Assigned once in init. Both the property and data() hand out this live array, so writing into
   * it changes the vector.
   */
  var data: FloatArray
    private set

  constructor(f: Float): this(f, f, f)
  constructor(arr: FloatArray): this(arr[0], arr[1], arr[2])

  init {
    this.data = floatArrayOf(x, y, z);
  }

  fun copy(): Vector3 {
    return Vector3(this.data[0], this.data[1], this.data[2]);
  }

  var x: Float
    get() = this.data[0]
    set(value) { this.data[0] = value }

  var y: Float
    get() = this.data[1]
    set(value) { this.data[1] = value }

  var z: Float
    get() = this.data[2]
    set(value) { this.data[2] = value }

  operator fun plus(other: Vector3): Vector3 {
    return Vector3(this.data[0] + other.data[0], this.data[1] + other.data[1], this.data[2] + other.data[2]);
  }

  operator fun minus(other: Vector3): Vector3 {
    return Vector3(this.data[0] - other.data[0], this.data[1] - other.data[1], this.data[2] - other.data[2]);
  }

  operator fun times(f: Float): Vector3 {
    return Vector3(this.data[0] * f, this.data[1] * f, this.data[2] * f);
  }

  val length: Float
    get() = sqrt(this.data[0] * this.data[0] + this.data[1] * this.data[1] + this.data[2] * this.data[2]);


  val isFinite: Boolean
    get() {
      for (component in this.data) {
        // The check is written as a negation so that NaN, which fails every comparison, also
        // counts as not finite.
        if (!(Math.abs(component) <= Float.MAX_VALUE)) {
          return false;
        }
      }
      return true;
    }


  /**
   * Scales in place and returns this, not a copy.
   */
  fun normalize(): Vector3 {
    val f = 1.0f / sqrt(this.data[0] * this.data[0] + this.data[1] * this.data[1] + this.data[2] * this.data[2]);
    this.data[0] *= f;
    this.data[1] *= f;
    this.data[2] *= f;
    return this;
  }

  override fun equals(other: Any?): Boolean {
    if (other is Vector3 ) {
      return (
        !(Math.abs(this.data[0] - other.data[0]) > 1e-6f) &&
          !(Math.abs(this.data[1] - other.data[1]) > 1e-6f) &&
          !(Math.abs(this.data[2] - other.data[2]) > 1e-6f)
        );
    } else { return false }
  }


  override fun hashCode(): Int {
    // Equality uses a tolerance, so only a constant hash stays consistent with it.
    return 0;
  }

  override fun toString(): String {
    return "x:" + this.data[0] + " y:" + this.data[1] + " z:" + this.data[2];
  }

  fun data(): FloatArray = data
}
