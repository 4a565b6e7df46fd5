/*
 * Builds and toggles a debug overlay for the village scene: a hard-coded navigation graph of
 * numbered nodes and connections, two border flags and per-level distance labels. updateVisibility
 * reads the show_nav_graph flag and acts only when it differs from what is on screen. It clears
 * every tracked object, then adds the border markers, the graph and the labels, in that order.
 * Each placed object goes through addToOverlay, which attaches it to the arena container and
 * records it, so removeOverlay can detach exactly those objects. The graph is built once and
 * reused, while its display objects are recreated each time the overlay is shown.
 */
package village

import geometry.Point2
import app.indicators.FontFamilies
import navigation.NavMesh
import scene.actors.ControlPlacement
import scene.actors.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SegmentShape
import rs.lib.mp.pixi.RingShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.core.json.JsonHelper
import time.Clock

/**
 * Debug overlay that draws the village navigation graph (edges and numbered nodes),
 * border markers and level labels while the landscape's "show_nav_graph" flag is on.
 *
 * Node positions are given as (x, depth); depth is used as the actor's world Z.
 */
class NavGraphOverlay(private val arena: VillageArena) {
    /**
     * Objects this overlay placed, in insertion order; isShown checks only index 0, which is the
     * first border flag because border markers are added before anything else.
     */
    private val addedObjects = mutableListOf<DisplayObject>()
    /**
     * Built lazily on first use and then reused, so the node and edge lists are fixed for this
     * overlay's lifetime.
     */
    // Its own JVM name: the delegate's getter would clash with getGraph().
    @get:JvmName("lazyGraph")
    private val graph by lazy { createNavGraph() }

    fun getContainer() = arena.getContainer()
    fun getGraph() = graph
    fun getLandscape(): VillageLandscape = arena.getLandscape3()

    /**
     * Node ids are labels, not indices, and are not contiguous: 54 sits between 5 and 0 at x -75.
     * Each Point2 is (x, depth), with nodes grouped in depth rows such as 820, 909, 1090 and 1410.
     */
    private fun createNavGraph(): NavMesh {
        val g = NavMesh()

        // ── Nodes ──────────────────────────────────────────────────────────────
        g.addNode(0,  Point2(    0f,  820f))
        g.addNode(1,  Point2(   80f,  820f))
        g.addNode(54, Point2(  -75f,  820f))
        g.addNode(5,  Point2( -220f,  820f))
        g.addNode(23, Point2( -351f,  820f))
        g.addNode(47, Point2( -452.4f,820f))
        g.addNode(48, Point2(  130f,  820f))
        g.addNode(24, Point2(-1248f,  820f))
        g.addNode(21, Point2( 639.6f, 820f))
        g.addNode(22, Point2(1435.2f, 820f))
        g.addNode(35, Point2( -650f,  940f))
        g.addNode(33, Point2( -820f,  896f))
        g.addNode(12, Point2( -550f, 1230f))
        g.addNode(14, Point2( -610f, 1350f))
        g.addNode(15, Point2( -630f, 1410f))
        g.addNode(45, Point2( -440f, 1090f))
        g.addNode(11, Point2(  110f, 1410f))
        g.addNode(13, Point2(  150f, 1330f))
        g.addNode(20, Point2(  138f, 1230f))
        g.addNode(42, Point2(  228f, 1410f))
        g.addNode(46, Point2(  -60f,  670f))
        g.addNode(10, Point2(-436.8f,1410f))
        g.addNode(29, Point2(516.36f,1410f))
        g.addNode(30, Point2(  702f, 1410f))
        g.addNode(31, Point2(1248f,  1420f))
        g.addNode(32, Point2(2808f,  1430f))
        g.addNode(37, Point2(-1310.3999f,1440f))
        g.addNode(43, Point2( -750f,  1410f))
        g.addNode(38, Point2(-1715.9999f,1440f))
        g.addNode(39, Point2(-2340f,  1440f))
        g.addNode(25, Point2(  250f, 1210f))
        g.addNode(26, Point2(  450f, 1210f))
        g.addNode(27, Point2(    0f, 1430f))
        g.addNode(28, Point2(992.16f,1410f))
        g.addNode(9,  Point2( -200f, 1090f))
        g.addNode(34, Point2( -318.4f,1090f))
        g.addNode(2,  Point2(    9f, 1090f))
        g.addNode(3,  Point2(   60f, 1090f))
        g.addNode(36, Point2( -525f, 1090f))
        g.addNode(18, Point2(  100f, 1010f))
        g.addNode(40, Point2(  200f, 1010f))
        g.addNode(8,  Point2( -480f,  909f))
        g.addNode(7,  Point2( -210f,  909f))
        g.addNode(51, Point2( -110f,  909f))
        g.addNode(52, Point2(  -50f,  909f))
        g.addNode(50, Point2(   50f,  909f))
        g.addNode(49, Point2(  110f,  909f))
        g.addNode(44, Point2(-1400f, 1100f))

        // ══════════════════════════════════════════════════════════════════════
        // CONNECTIONS
        // ══════════════════════════════════════════════════════════════════════

        // ── Depth 820 row ──────────────────────────────────────────────────────
        g.connect(24, 47)
        g.connect(47, 23)
        g.connect(23,  5)
        g.connect( 5, 54)
        g.connect( 0,  1)
        g.connect( 1, 48)
        g.connect(48, 21)
        g.connect(21, 22)

        g.connect(54,  0);
        g.connect(54, 52);
        g.connect(52,  2)
        g.connect(54, 46)

        g.connect(2,  3);
        g.connect( 2, 50);
        g.connect(50, 1);

        g.connect(23, 47);
        g.connect(47,  8);

        g.connect(5,  7);
        g.connect( 7, 51);
        g.connect(51, 52);
        g.connect(52, 50);
        g.connect(50, 49);
        g.connect(18, 49);
        g.connect(49, 48);
        g.connect( 7,  9);
        g.connect( 9, 51);
        g.connect(51, 54);

        g.connect( 7,  8);
        g.connect( 8, 36);

        // 45 and 36 link the central 1090 row to the west branch, and 44 at x -1400 is its far
        // end.
        g.connect(12, 43);
        g.connect(34, 45);
        g.connect(45, 36);
        g.connect(36, 44);

        g.connect( 9, 34);
        g.connect( 9,  2);

        g.connect( 3, 18);
        g.connect(18, 40);

        g.connect( 8, 35);
        g.connect(35, 33);

        g.connect(45, 12);
        g.connect(12, 14);
        g.connect(14, 15);
        g.connect(15, 10);
        g.connect(10, 11);
        g.connect(15, 11);
        g.connect(11, 42);

        // Right side: 42 → 29 → 30 → 31 → 32
        g.connect(42, 29);
        g.connect(29, 30);
        g.connect(30, 31);
        g.connect(31, 32);

        // Left side: 15 → 43 → 37 → 38 → 39
        g.connect(15, 43);
        g.connect(43, 37);
        g.connect(37, 38);
        g.connect(38, 39);

        g.connect(11, 13);
        g.connect(42, 20);
        g.connect(13, 20);
        g.connect(20,  3);
        g.connect(20, 25);
        g.connect(25, 26);
        return g
    }


    /**
     * Objects added any other way would not be in addedObjects, so removeOverlay would leave them
     * on the container.
     */
    private fun addToOverlay(m: DisplayObject) {
        getContainer().addChild(m)
        addedObjects.add(m)
    }

    private fun addDebugGraph() {
        val projector = getLandscape().camera

        // Lines first, nodes on top
        for (i in 0 until getGraph().edgeCount) {
            // checkNotNull throws IllegalStateException if getEdge returns null for an index below
            // edgeCount.
            val edge = checkNotNull(getGraph().getEdge(i))
            val a = getGraph().getNode(edge.from).position; val b = getGraph().getNode(edge.to).position
            val lineShape = SegmentShape(); lineShape.color = 0xAAAAAA; lineShape.alpha = 0.5f
            // The endpoints are projected here rather than by the actor, since isProjected is
            // false. Screen X uses both x and depth, while screen Y uses depth alone with x passed
            // as 0.
            lineShape.start = Point2(projector.toScreenX(a.values[0], a.values[1]), projector.toScreenY(0f, a.values[1]))
            lineShape.end   = Point2(projector.toScreenX(b.values[0], b.values[1]), projector.toScreenY(0f, b.values[1]))
            lineShape.thickness = 1f
            val lineObj = LandscapeActor(getLandscape().landscapeView, lineShape)
            lineObj.name = "debug_edge"; lineObj.isProjected = false
            // The edge takes the depth of its start node, so an edge that crosses rows carries
            // only one of its two depths.
            lineObj.worldZ = a.values[1]
            addToOverlay(lineObj)
        }

        // Rings are left projected by the actor, with worldY 0 and worldZ set to the node's depth.
        // The id label is centred on the ring by half its width and height, then nudged 1 pixel
        // right and 2 pixels down.
        for ((id, node) in getGraph().nodeEntries) {
            val c = node.position
            val ring = RingShape(); ring.color = 0x888888; ring.alpha = 0.45f; ring.radius = 15f
            val obj = LandscapeActor(getLandscape().landscapeView, ring)
            obj.name = "debug_node"; obj.worldX = c.values[0]; obj.worldY = 0f; obj.worldZ = c.values[1]
            addToOverlay(obj)
            val t = TextFieldFactory.create(ControlPlacement(FontFamilies.instance.regularFamily, 18))
            t.text = "$id"; t.x = -t.width / 2f + 1f; t.y = -t.height / 2f + 2f; t.color = 0x000000; t.alpha = 0.7f
            obj.addChild(t)
        }
    }

    /**
     * Each level gets a label made of zScale(size) to two decimals followed by the level id. It
     * sits just above that depth's screen row, at x = timeSlot / 2 - 300; a timeSlot of 1200, for
     * example, gives x = 300.
     */
    private fun addLevelLabels() {
        val projector = getLandscape().camera
        for (level in arena.getActorFactory().levels) {
            val size = level.size
            val screenY = projector.toScreenY(0f, size)
            val timeSlot = arena.landscape.timeSlot
            val actors = level.createLandscapeActors()
            val t = TextFieldFactory.create(ControlPlacement(FontFamilies.instance.regularFamily, 12))
            val dist = projector.zScale(size)
            // The text field is added to the overlay along with the level's own actors.
            t.text = String.format("%.2f " + level.levelId.getAsString(), dist)
            t.x = timeSlot / 2f - 300f; t.y = screenY - t.height; t.color = 0x802020; t.alpha = 0.7f
            addToOverlay(t)
            // The level's actors are tracked like the label, so hiding the overlay also removes
            // them.
            for (m in actors) addToOverlay(m)
        }
    }

    /**
     * Acting only when the state changes keeps repeated calls cheap. Removing first means a
     * rebuild never stacks a second copy of the overlay.
     */
    fun updateVisibility() {
        val show = JsonHelper.getBoolean(getLandscape().requireInfo().customJson, "show_nav_graph")
        // isShown is false when nothing is tracked or when the first object was detached
        // elsewhere. In that case a true flag causes a rebuild, and removeOverlay first detaches
        // whatever is left.
        if (isShown() != show) {
            removeOverlay()
            if (show) {
                addBorderMarkers()
                addDebugGraph()
                addLevelLabels()
            }
        }
    }

    private fun isShown(): Boolean {
        return addedObjects.isNotEmpty() && addedObjects[0].parent != null
    }

    /**
     * Objects whose parent is already null are skipped. The list is cleared either way, so the
     * next show starts empty.
     */
    private fun removeOverlay() {
        for (m in addedObjects) {
            val parent = m.parent
            if (parent != null)  parent.removeChild(m)
        }
        addedObjects.clear()
    }

    companion object {
    }

    /**
     * Places two flags at depth 730 that mark the left and right edges of orientation 1. The pivot
     * and undisclosed width are converted from meters to pixels, and the screen X values pivot ±
     * half width are mapped back to world X. Example: pivot 10 m, width 20 m and 50 px/m give
     * screen edges 0 and 1000 before toWorldX.
     */
    private fun addBorderMarkers() {
        val manifest = getLandscape().requireInfo().manifest
        // checkNotNull throws if the manifest has no entry for orientation 1.
        val orientationInfo = checkNotNull(manifest.getOrientationInfo(1))
        val pixelsPerMeter = getLandscape().landscapeView.getPixelsPerMeter()
        val pivotX = orientationInfo.pivot.values[0] * pixelsPerMeter
        val viewWidth = orientationInfo.undisclosedSize.x * pixelsPerMeter
        // The edit-mode view offset is read but not applied to the marker positions
        val size = if (getLandscape().context.isEditMode) getLandscape().landscapeView.viewVector.values[0] else 0f
        val centerX = pivotX
        val sizeHalfWidth = viewWidth / 2

        val projector = getLandscape().camera
        val worldDepth = 730f
        val fm = FlagActor(getLandscape().landscapeView)
        fm.color = 0xC67711
        // Mapping back to world X at the same depth keeps each flag on the screen edge it marks,
        // because the flag is then projected like the other actors.
        fm.worldX = projector.toWorldX(centerX - sizeHalfWidth, worldDepth)
        fm.worldZ = worldDepth
        addToOverlay(fm)
        val fm2 = FlagActor(getLandscape().landscapeView)
        fm2.color = 0xC67711
        fm2.worldX = projector.toWorldX(centerX + sizeHalfWidth, worldDepth)
        fm2.worldZ = worldDepth

        addToOverlay(fm2)
    }
}
