/*
 * Bundles the internal configuration with a JSON parser so both travel together.
 */
package app.invoice

import config.InternalConfig
import serialization.JsonParser

internal class ConfigJsonHolder(
    val internalConfig: InternalConfig,
    val json: JsonParser,
)
