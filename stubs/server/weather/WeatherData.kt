/*
 * Data files of the weather server stand-in (WeatherServer.kt): the weather of the places the
 * location server stand-in knows (Places.kt), by place id. Times are hours from the moment of the
 * request: "expireHours" for the answer, "startHour"/"endHour" for forecast intervals,
 * "onsetHour"/"endsHour"/"expiresHour" for alerts. A place with "sameAs" has the weather of that place.
 * A place's "byProvider" holds the weather other providers give of it, "stations" the stations near it. Temperatures in °C, wind in m/s, pressure in hPa.
 * The places of the north hold winter weather; Sydney, in the south, summer weather (warm sun, nothing falling).
 */
package server.weather

/** The weather services the server offers, by kind of weather; a place's "byProvider" holds their weather of it. */
internal const val PROVIDERS_JSON = """
{
  "current": [{"id": "stub", "name": "Weather server stand-in"}, {"id": "nowcast", "name": "Nowcast stand-in"}],
  "forecast": [{"id": "stub", "name": "Weather server stand-in"}]
}
"""

internal const val WEATHER_JSON = """
{
  "2643741": {"sameAs": "2643743"},
  "2643743": {
    "providerId": "stub",
    "stations": [{"id": "EGLC", "name": "London City Airport", "providerId": "metar:EGLC", "distance": 11}],
    "byProvider": {
      "nowcast": {"current": {
        "expireHours": 0.25,
        "temperature": {"value": 12.0}, "feelsLike": {"value": 11.0},
        "sky": {"clouds": "partlyCloudy", "description": "Partly cloudy"},
        "precipitation": {"mode": "no"},
        "wind": {"speed": 4.0, "gust": 7.0, "direction": 250},
        "humidity": 75, "pressure": 1006
      }},
      "metar:EGLC": {"current": {
        "expireHours": 0.5,
        "temperature": {"value": 10.0}, "feelsLike": {"value": 8.0},
        "sky": {"clouds": "mostlyCloudy", "description": "Mostly cloudy"},
        "precipitation": {"mode": "no"},
        "wind": {"speed": 5.0, "direction": 230},
        "humidity": 80, "pressure": 1005
      }}
    },
    "current": {
      "expireHours": 0.5,
      "temperature": {"value": 9.0}, "feelsLike": {"value": 6.5},
      "sky": {"clouds": "overcast", "description": "Light rain"},
      "precipitation": {"mode": "rain", "intensity": "light", "probability": 0.8},
      "wind": {"speed": 6.0, "gust": 11.0, "direction": 240},
      "humidity": 87, "pressure": 1004
    },
    "forecast": {
      "expireHours": 3,
      "intervals": [
        {"startHour": 0, "endHour": 6, "temperature": {"value": 9.0}, "sky": {"clouds": "overcast"}, "precipitation": {"mode": "rain", "intensity": "light"}, "wind": {"speed": 6.0, "direction": 240}},
        {"startHour": 6, "endHour": 12, "temperature": {"value": 7.0}, "sky": {"clouds": "mostlyCloudy"}, "precipitation": {"mode": "no"}, "wind": {"speed": 4.0, "direction": 270}},
        {"startHour": 12, "endHour": 18, "temperature": {"value": 11.0}, "sky": {"clouds": "partlyCloudy"}, "precipitation": {"mode": "no"}, "wind": {"speed": 3.0, "direction": 270}},
        {"startHour": 18, "endHour": 24, "temperature": {"value": 8.0}, "sky": {"clouds": "clear"}, "precipitation": {"mode": "no"}, "wind": {"speed": 2.0, "direction": 300}}
      ]
    },
    "alerts": {
      "provider": {"id": "stub", "name": "Weather server stand-in", "url": null},
      "area": {"name": "London"},
      "alerts": [
        {"id": "stub-wind-1", "title": "Wind", "summary": "Gusts up to 11 m/s", "severity": "moderate",
         "icon": null, "onsetHour": -1, "endsHour": 12, "expiresHour": 12}
      ]
    }
  },
  "5128581": {
    "providerId": "stub",
    "current": {
      "expireHours": 0.5,
      "temperature": {"value": -2.0}, "feelsLike": {"value": -7.0},
      "sky": {"clouds": "overcast", "description": "Snow"},
      "precipitation": {"mode": "snow", "intensity": "regular", "probability": 0.9},
      "wind": {"speed": 5.0, "gust": 9.0, "direction": 20},
      "humidity": 91, "pressure": 1011
    },
    "forecast": {
      "expireHours": 3,
      "intervals": [
        {"startHour": 0, "endHour": 12, "temperature": {"value": -2.0}, "sky": {"clouds": "overcast"}, "precipitation": {"mode": "snow", "intensity": "regular"}, "wind": {"speed": 5.0, "direction": 20}},
        {"startHour": 12, "endHour": 24, "temperature": {"value": -5.0}, "sky": {"clouds": "clear"}, "precipitation": {"mode": "no"}, "wind": {"speed": 3.0, "direction": 350}}
      ]
    }
  },
  "524901": {
    "providerId": "stub",
    "current": {
      "expireHours": 0.5,
      "temperature": {"value": -8.0}, "feelsLike": {"value": -12.0},
      "sky": {"clouds": "clear", "description": "Clear"},
      "precipitation": {"mode": "no"},
      "wind": {"speed": 2.0, "gust": 4.0, "direction": 90},
      "humidity": 70, "pressure": 1025
    },
    "forecast": {
      "expireHours": 3,
      "intervals": [
        {"startHour": 0, "endHour": 12, "temperature": {"value": -8.0}, "sky": {"clouds": "clear"}, "precipitation": {"mode": "no"}, "wind": {"speed": 2.0, "direction": 90}},
        {"startHour": 12, "endHour": 24, "temperature": {"value": -11.0}, "sky": {"clouds": "partlyCloudy"}, "precipitation": {"mode": "no"}, "wind": {"speed": 1.0, "direction": 120}}
      ]
    }
  },
  "1645528": {
    "providerId": "stub",
    "current": {
      "expireHours": 0.5,
      "temperature": {"value": 28.0}, "feelsLike": {"value": 33.0},
      "sky": {"clouds": "mostlyCloudy", "description": "Thunderstorm"},
      "precipitation": {"mode": "rain", "intensity": "heavy", "probability": 0.9}, "thunderstorm": true,
      "wind": {"speed": 4.0, "gust": 9.0, "direction": 250},
      "humidity": 88, "pressure": 1007
    },
    "forecast": {
      "expireHours": 3,
      "intervals": [
        {"startHour": 0, "endHour": 12, "temperature": {"value": 28.0}, "sky": {"clouds": "mostlyCloudy"}, "precipitation": {"mode": "rain", "intensity": "heavy"}, "thunderstorm": true, "wind": {"speed": 4.0, "direction": 250}},
        {"startHour": 12, "endHour": 24, "temperature": {"value": 25.0}, "sky": {"clouds": "partlyCloudy"}, "precipitation": {"mode": "no"}, "wind": {"speed": 2.0, "direction": 200}}
      ]
    }
  },
  "2147714": {
    "providerId": "stub",
    "current": {
      "expireHours": 0.5,
      "temperature": {"value": 27.0}, "feelsLike": {"value": 28.0},
      "sky": {"clouds": "clear", "description": "Sunny"},
      "precipitation": {"mode": "no"},
      "wind": {"speed": 3.0, "gust": 5.0, "direction": 60},
      "humidity": 55, "pressure": 1015
    },
    "forecast": {
      "expireHours": 3,
      "intervals": [
        {"startHour": 0, "endHour": 12, "temperature": {"value": 27.0}, "sky": {"clouds": "clear"}, "precipitation": {"mode": "no"}, "wind": {"speed": 3.0, "direction": 60}},
        {"startHour": 12, "endHour": 24, "temperature": {"value": 21.0}, "sky": {"clouds": "fair"}, "precipitation": {"mode": "no"}, "wind": {"speed": 2.0, "direction": 30}}
      ]
    }
  }
}
"""
