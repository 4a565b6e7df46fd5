/*
 * Bundles the analytics parameters factory and the sender so they travel as one dependency.
 */
package app.payment

public class AnalyticsDependencies(
  public val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
  public val analyticsSender: AnalyticsSender,
)
