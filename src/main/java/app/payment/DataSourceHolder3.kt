package app.payment

/**
 * Wraps a DataSource so it can be passed around as one distinct type.
 */
class DataSourceHolder3(
    val dataSource: DataSource
)
