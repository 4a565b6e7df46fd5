package geometry

import kotlin.math.sqrt

class Vector3(x: Float, y: Float, z: Float) {

  var components: FloatArray
    private set

  constructor(f: Float): this(f, f, f)
  /**
   * Only the first three elements are read, and their values are copied.
   */
  constructor(arr: FloatArray): this(arr[0], arr[1], arr[2])

  init {
    this.components = floatArrayOf(x, y, z);
  }

  fun copy(): Vector3 {
    return Vector3(this.components[0], this.components[1], this.components[2]);
  }

  val length: Float
    get() = sqrt(this.components[0] * this.components[0] + this.components[1] * this.components[1] + this.components[2] * this.components[2]);


  val isFinite: Boolean
    get() {
      for (component in this.components) {
        // The negated comparison also rejects NaN, which fails every comparison.
        if (!(Math.abs(component) <= Float.MAX_VALUE)) {
          return false;
        }
      }
      return true;
    }


  fun normalize(): Vector3 {
    // Changes this vector and returns it. A zero vector becomes NaN in every component.
    val f = 1.0f / sqrt(this.components[0] * this.components[0] + this.components[1] * this.components[1] + this.components[2] * this.components[2]);
    this.components[0] *= f;
    this.components[1] *= f;
    this.components[2] *= f;
    return this;
  }

  override fun equals(other: Any?): Boolean {
    if (other is Vector3 ) {
      // Components are compared with a tolerance of 1e-6, so vectors within it count as equal.
      return (
        !(Math.abs(this.components[0] - other.components[0]) > 1e-6f) &&
          !(Math.abs(this.components[1] - other.components[1]) > 1e-6f) &&
          !(Math.abs(this.components[2] - other.components[2]) > 1e-6f)
        );
    } else { return false }
  }


  override fun hashCode(): Int {
    return this.components.contentHashCode();
  }

  override fun toString(): String {
    return "x:" + this.components[0] + " y:" + this.components[1] + " z:" + this.components[2];
  }
}
