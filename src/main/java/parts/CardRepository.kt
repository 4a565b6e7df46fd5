package parts

import id.LandscapeContext

/** What a building's body is coloured by: under snow the "snow" light, else the landscape's plain light (null). */
object CardRepository {
    fun describe(context: LandscapeContext): String? = if (context.weather.season.isWinter()) "snow" else null
}
