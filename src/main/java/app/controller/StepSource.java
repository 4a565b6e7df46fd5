/*
 * Read-only view of a step source: its progress, its total, and whether a given request id is
 * ready.
 */
package app.controller;

public interface StepSource {
    int getProgress();

    boolean isReady(int requestId);

    int getTotal();
}
