package time.units

import java.util.Locale

// Numbered animation, track and sound names
object AnimationNames {

  // count names numbered from start: buildNames("idle_", 3, 1) is idle_1, idle_2, idle_3
  @JvmStatic
  fun buildNames(prefix: String, count: Int, start: Int): Array<String> {
    return Array(count) { i -> prefix + (start + i) }
  }

  @JvmStatic
  fun generate(prefix: String, count: Int, start: Int): Array<String> = buildNames(prefix, count, start)

  @JvmStatic
  fun makeNames(prefix: String, count: Int, start: Int): Array<String> = buildNames(prefix, count, start)

  /** The numbered names as scenes build them. */
  object ArrayHelper {
    @JvmStatic
    fun createSequence(prefix: String, count: Int, start: Int): Array<String> = buildNames(prefix, count, start)

    @JvmStatic
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = buildNames(prefix, count, start)
  }

  // The number with at least two digits, as in file names: 3 gives "03", 12 gives "12"
  @JvmStatic
  fun formatIndex(index: Int): String {
    return String.format(Locale.US, "%02d", index)
  }

  // The hash display objects keep of their name, so that lookups by name compare integers
  @JvmStatic
  fun hash(name: String): Int {
    return name.hashCode()
  }

  private var nameCount = 0

  // A name not given before in this run: "n1", "n2", ... after the start time, so runs differ too
  @JvmStatic
  @Synchronized
  fun nextName(): String {
    nameCount++
    return java.lang.Long.toString(startTime, 36) + "n" + nameCount
  }

  private val startTime = System.currentTimeMillis()

  // Multi-line text indented by two spaces, for nesting one toString() in another
  @JvmStatic
  fun wrap(text: String): String {
    return text.lines().joinToString("\n") { "  $it" }
  }

  /** "true" or "false", as analytics events carry a flag. */
  fun formatBoolean(value: Boolean): String = value.toString()

  /** [formatIndex] under the name the street's carriage reads. */
  @JvmStatic
  fun format(index: Int): String = formatIndex(index)

  /** [buildNames] under the name the tree's later scenes use. */
  @JvmStatic
  fun numbered(prefix: String, count: Int, start: Int): Array<String> = buildNames(prefix, count, start)
}
