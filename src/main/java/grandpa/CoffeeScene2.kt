/*
 * A coffee scene variant that draws from four weighted idle animations, one weighted far lower
 * than the rest, and shares a list of sweets asset paths.
 */
package grandpa

class CoffeeScene2 : CoffeeScene("grandpa_coffee") {
   // Weighted idle animations
   protected override val idleAnimations: Array<Pair<Float, String>>
      get() {
         return arrayOf(
            0.5F to "coffee/idle",
            0.5F to "coffee/idle2",
            0.1F to "coffee/idle_sniff",
            0.5F to "coffee/idle_eat_snack"
         )
      }


   companion object {
      private const val SWEETS_ID: String = "sweets"

      /**
       * Every entry is built from the same sweets prefix plus an item name.
       */
      val sweetsList: ArrayList<String> = arrayListOf(
         "$SWEETS_ID/bublic",
         "$SWEETS_ID/cake",
         "$SWEETS_ID/croissant",
         "$SWEETS_ID/pretzel"
      )
   }
}
