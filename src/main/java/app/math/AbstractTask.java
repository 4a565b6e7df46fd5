package app.math;

import rs.core.task.RsTask;

/**
 * An abstract subclass of RsTask that adds no members.
 */
public abstract class AbstractTask extends RsTask {
}
