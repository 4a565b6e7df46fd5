/*
 * Base for landscape load tasks: a composite task keyed by landscape id, whose landscape must be
 * assigned before anything reads it.
 */
package app.landscape2

import id.LandscapeContext
import rs.core.task.CompositeTask

abstract class LandscapeLoadTask2 constructor(
        protected var context: LandscapeContext,
        var landscapeId: String
) : CompositeTask() {
    lateinit var landscape: Landscape
}
