/*
 * A 2D segment held as two mutable Point2 ends. extendEnd and setLength write into the end point's
 * array in place, so any other holder of that Point2 sees the change, while copy gives independent
 * ends.
 */
package geometry

// Represents a line or line segment in 2D
class Line(start: Point2, end: Point2) {

  var start: Point2 = start
    private set

  var end: Point2 = end
    private set

  fun extendEnd(f: Float) {
    val length: Float = this.length;
    val b = this.end.values;
    // Moves the end f units further along the direction: (0,0)->(3,4) has length 5, so
    // extendEnd(5) puts the end at (6,8).
    b[0] += this.dx / length * f;
    b[1] += this.dy / length * f;
  }

  fun copy(): Line
  {
    return Line(this.start.copy(), this.end.copy());
  }

  fun intersect(line: Line): Float?
  {
    val intersection = Geometry.intersect(this.start, this.end, line.start, line.end);
    // Only the parameter along this line is kept, where 0 is start and 1 is end.
    return if (intersection == null) { null } else { intersection.first }
  }


  fun getDirection(): Point2 {
    return Point2(this.dx, this.dy);
  }

  val dx: Float get() = this.end.values[0] - this.start.values[0];
  val dy: Float get() = this.end.values[1] - this.start.values[1];

  val length: Float get() = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()

  fun setLength(f: Float) {
    val dx = this.dx;
    val dy = this.dy;
    val b = this.end.values;
    val a = this.start.values;
    // f is a factor, not a length: (0,0)->(3,4) with f=2 moves the end to (6,8), giving length 10.
    b[0] = a[0] + dx * f;
    b[1] = a[1] + dy * f;
  }

  fun swapEnds() {
    val temp = this.start
    this.start = this.end
    this.end  = temp
  }

  override fun toString(): String {
    return "(a=" + this.start + ", b=" + this.end + ")";
  }


}
