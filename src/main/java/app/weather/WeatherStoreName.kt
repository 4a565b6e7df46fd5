package app.weather

/** The weather settings (weather.WeatherStore), under the name the support report imports. */
typealias WeatherStore = weather.WeatherStore
