package navigation

import geometry.Point2

/** Walk graph of an arena: numbered nodes at ground positions (x, depth) joined by two-way edges; finds shortest routes. */
class NavMesh {
    class Node(val id: Int, val position: Point2) {
        fun toPoint(): Point2 = position.copy()

        fun getPoint(): Point2 = position
        fun position(): Point2 = position
    }

    class Edge(val from: Int, val to: Int)

    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()
    private val links = HashMap<Int, MutableSet<Int>>()

    val nodeCount: Int
        get() = nodes.size

    val nodeEntries: Map<Int, Node>
        get() = nodes

    fun addNode(id: Int, position: Point2) {
        nodes[id] = Node(id, position)
    }

    /** Id of the node nearest to the point [p]. */
    fun findNearestNode(p: Point2): Int {
        return nodes.values.minByOrNull { (it.position - p).let { d -> d.x * d.x + d.y * d.y } }?.id
            ?: throw IllegalStateException("no nodes")
    }

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("node not found, id=$id")

    /** Joins [a] and [b] both ways; a pair already joined is not added again. */
    fun connect(a: Int, b: Int) {
        if (links[a]?.contains(b) == true) return
        links.getOrPut(a) { LinkedHashSet() }.add(b)
        links.getOrPut(b) { LinkedHashSet() }.add(a)
        edges.add(Edge(a, b))
    }

    fun getEdge(i: Int): Edge? = edges.getOrNull(i)

    val edgeCount: Int
        get() = edges.size

    /** The graph made of the nodes [ids] and the edges between them. */
    fun subMesh(ids: List<Int>): NavMesh {
        val mesh = NavMesh()
        for (id in ids) mesh.addNode(id, getNode(id).position)
        for (e in edges) {
            if (e.from in ids && e.to in ids) mesh.connect(e.from, e.to)
        }
        return mesh
    }

    /** Node ids of the shortest route from [from] to [to], both included (Dijkstra); null when no route joins them. */
    fun findPath(from: Int, to: Int): List<Int>? {
        if (!nodes.containsKey(from) || !nodes.containsKey(to)) return null
        val dist = HashMap<Int, Float>()
        val prev = HashMap<Int, Int>()
        val open = HashSet<Int>()
        dist[from] = 0f
        open.add(from)
        while (open.isNotEmpty()) {
            val cur = open.minByOrNull { dist.getValue(it) }!!
            open.remove(cur)
            if (cur == to) break
            val p = getNode(cur).position
            for (next in links[cur].orEmpty()) {
                val q = getNode(next).position
                val d = dist.getValue(cur) + (q - p).let { kotlin.math.sqrt(it.x * it.x + it.y * it.y) }
                if (d < (dist[next] ?: Float.POSITIVE_INFINITY)) {
                    dist[next] = d
                    prev[next] = cur
                    open.add(next)
                }
            }
        }
        if (!dist.containsKey(to)) return null
        val path = ArrayList<Int>()
        var n: Int? = to
        while (n != null) {
            path.add(0, n)
            n = prev[n]
        }
        return path
    }

    /** The node [id], under the name the tree's scenes find a spot by. */
    fun within(id: Int): Node = getNode(id)

    /** The node of a spot that scenes place actors by. */
    fun getSpot(id: Int): Node = getNode(id)
    /** The node [id], as the tree's two-character scenes name it. */
    fun spot(id: Int): Node = getNode(id)
}
