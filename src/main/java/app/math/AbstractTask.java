package app.math;

/**
 * Adds nothing to Task.
 */
public abstract class AbstractTask extends Task {
}
