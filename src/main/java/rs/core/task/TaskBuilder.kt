/*
 * Builds an RsTask on request, through its single build() call.
 */
package rs.core.task

fun interface TaskBuilder {
    fun build(): RsTask
}
