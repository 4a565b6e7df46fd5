package radartile

/**
 * A radar layer: [id] names it in the server's capabilities, [layerId] in tile requests.
 */
enum class PaymentExtrasConverter(val id: String, val layerId: Int) {
    NWS_RADAR("nws_radar", 1),
    RALLELIX_NA_RADAR("na_radar", 2),
    RALLELIX_EU_RADAR("eu_radar", 3),
    RALLELIX_AUSTRALIA_RADAR("au_radar", 4),
    RALLELIX_EASTERN_ASIA_RADAR("east_asia_radar", 5),
    RALLELIX_PRECIP_FORECAST_15MIN("precip_15min", 6)
}
