package app.command

/** Waits [delayMs] milliseconds, then finishes; or, made with a node list, walks through those nodes in turn (the scenes' node walk, [actor.command.DelayAction]). */
open class DelayAction(private val delayMs: Long) : Command() {
    private var elapsedMs = 0f
    private var nodes: Array<Int> = emptyArray()
    private var nodeIndex = 0
    private var walk: Command? = null

    /** A walk through the arena's nodes [nodes], one after another. */
    constructor(nodes: Array<Int>) : this(0L) {
        this.nodes = nodes
    }

    override val name: String
        get() = if (nodes.isNotEmpty()) "walk(${nodes.joinToString()})" else "delay($delayMs ms)"

    override fun start() {
        elapsedMs = 0f
        if (instant) return finish()
        if (nodes.isNotEmpty()) {
            nodeIndex = 0
            startWalk()
            return
        }
        if (delayMs <= 0L) finish()
    }

    private fun startWalk() {
        val next = actor.command.ScriptedWalk(nodes[nodeIndex])
        next.loops = looping
        next.attach(script)
        walk = next
        next.start()
    }

    override fun update(dt: Float) {
        val current = walk
        if (current != null) {
            if (!current.isFinished()) current.update(dt)
            if (current.isFinished()) {
                nodeIndex++
                if (nodeIndex < nodes.size) startWalk() else {
                    walk = null
                    finish()
                }
            }
            return
        }
        elapsedMs += dt * 1000f
        if (elapsedMs >= delayMs) finish()
    }

    override fun cancel() {
        walk?.cancel()
        super.cancel()
    }

    private var looping = false
    private var instant = false

    /** Each walk of a node list ends at a step's end once there, as ScriptedWalk's [actor.command.ScriptedWalk.loops]. */
    fun setLooping(value: Boolean) {
        looping = value
    }

    /** An instant action finishes as soon as it starts. */
    fun setInstant(value: Boolean) {
        instant = value
    }
}
