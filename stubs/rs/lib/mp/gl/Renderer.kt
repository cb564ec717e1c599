// Stand-in for the app's GL renderer, which is not part of this project: a landscape view hands it
// to the spine listeners and draws nothing with it here.
package rs.lib.mp.gl

class Renderer
