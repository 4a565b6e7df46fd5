/*
 * Assembles the "secondLine" landscape part: it sets its distance and scale limit, then adds as
 * children twelve numbered houses, the church, the town hall and a style-2 garland, in that order.
 */
package app.house

import townhall.TownHall
import app.landscape2.LandscapePart
import garland.GarlandObject

class SecondLineScene(): LandscapePart("secondLine") {

  init {
    // The same 310f is passed to every house constructor below and to each
    // FireplaceLandscapePart.add call in the houses; TownHall takes no distance.
    setDistance(310f)
    scaleLimit = 400f
    addChild(SecondLineHouse0("second_line_house_0", 310f))

    addChild(SecondLineHouse1("second_line_house_1", 310f))
    addChild(SecondLineHouse2("second_line_house_2", 310f))
    addChild(SecondLineHouse3("second_line_house_3", 310f))
    addChild(SecondLineHouse4("second_line_house_4", 310f))
    addChild(SecondLineHouse5("second_line_house_5", 310f))

    addChild(SecondLineHouse6("second_line_house_6", 310f))
    addChild(SecondLineHouse7("second_line_house_7", 310f))
    addChild(SecondLineHouse8("second_line_house_8", 310f))
    addChild(SecondLineHouse9("second_line_house_9", 310f))
    addChild(SecondLineHouse10("second_line_house_10", 310f))
    addChild(SecondLineHouse11("second_line_house_11", 310f))

    addChild(ChurchHouse("church", 310f))
    addChild(TownHall("town_hall"))

    val garland = GarlandObject("GarlandTownhall")
    garland.setStyle(2)
    addChild(garland)
  }

  companion object
}
