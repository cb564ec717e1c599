package yo.lib.mp.gl.landscape.core

import geom.Vector2

/**
 * Nodes on the ground and the edges between them, for routing actors.
 */
class RouteGraph {
    class Node(val position: Vector2)

    private val nodes = ArrayList<Node>()
    private val edges = ArrayList<MutableList<Int>>()

    /**
     * Adds a node at world (x, z) and returns its index.
     */
    fun addNode(position: Vector2): Int {
        nodes.add(Node(position))
        edges.add(ArrayList())
        return nodes.size - 1
    }

    fun addEdge(a: Int, b: Int) {
        edges[a].add(b)
        edges[b].add(a)
    }

    fun getNode(i: Int): Node = nodes[i]

    /**
     * The shortest path by distance as node indices, [from] first; empty when [to] can't be
     * reached.
     */
    fun findRoute(from: Int, to: Int): List<Int> {
        val distance = FloatArray(nodes.size) { Float.MAX_VALUE }
        val previous = IntArray(nodes.size) { -1 }
        val done = BooleanArray(nodes.size)
        distance[from] = 0f
        while (true) {
            val current = nodes.indices.filter { !done[it] && distance[it] < Float.MAX_VALUE }
                .minByOrNull { distance[it] } ?: return emptyList()
            if (current == to) break
            done[current] = true
            for (next in edges[current]) {
                val d = distance[current] + nodes[next].position.sub(nodes[current].position).length()
                if (d < distance[next]) {
                    distance[next] = d
                    previous[next] = current
                }
            }
        }
        val route = ArrayList<Int>()
        var node = to
        while (node != -1) {
            route.add(0, node)
            node = previous[node]
        }
        return route
    }

    /**
     * The shortest path from the node nearest to [position].
     */
    fun findRouteFrom(position: Vector2, to: Int): List<Int> {
        val nearest = nodes.indices.minByOrNull { nodes[it].position.sub(position).length() } ?: return emptyList()
        return findRoute(nearest, to)
    }
}
