package actor.command

/** The scenes' walk to a node: DelayAction(9) walks to the arena's node 9; made with a node list, it walks through those nodes in turn. */
class DelayAction(nodes: Array<Int>) : app.command.DelayAction(nodes) {
    constructor(node: Int) : this(arrayOf(node))
}
