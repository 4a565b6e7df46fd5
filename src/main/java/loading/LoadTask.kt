package loading

/** A task that loads what a view needs before it shows. */
typealias LoadTask = rs.core.task.RsTask
