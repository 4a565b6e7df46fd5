/*
 * Bundles a general analytics parameters factory with an analytics sender in one holder.
 */
package app.payment

class AnalyticsComponents(
    val parametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender,
)
