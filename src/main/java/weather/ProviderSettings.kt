package weather

/** The weather providers picked per location, under the name the analytics report takes them by. */
typealias ProviderSettings = WeatherStore
