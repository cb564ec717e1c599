/*
 * Keeps actors in insertion order, duplicates included; a lookup by name returns the earliest
 * match.
 */
package rs.lib.mp.gl.actor

class Container {
    private val children = ArrayList<Actor>()

    fun addChild(actor: Actor) {
        children.add(actor)
    }

    fun getChildByNameOrNull(name: String): Actor? = children.firstOrNull { it.name == name }
}
