package app.payment

/**
 * Wraps a data source in a single holder value.
 */
public class DataSourceHolder(
  public val dataSource: DataSource,
)
