/*
 * Base landscape; routeGraph stays null until the owner assigns one.
 */
package yo.lib.mp.gl.landscape.core

open class Landscape {
    var routeGraph: RouteGraph? = null
}
