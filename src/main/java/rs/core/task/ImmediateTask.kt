package rs.core.task

/** A task that does no work of its own: it runs from its start until done() is called. */
open class ImmediateTask : RsTask()
