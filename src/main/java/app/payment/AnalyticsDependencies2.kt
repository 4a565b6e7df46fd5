/*
 * Bundles the analytics parameter factory and sender into one dependency.
 */
package app.payment

class AnalyticsDependencies2(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender,
)
