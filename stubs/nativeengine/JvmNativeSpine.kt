/*
 * Stand-in for the spine part of the engine's native library (rs.lib.android.RsAndroidNativeSpine):
 * skeleton data, instances, animation states and track entries kept in plain JVM objects.
 * See JvmNativeEngine for how it is installed.
 */
package nativeengine

import nativeapi.NativeSpine
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

object JvmNativeSpine : NativeSpine {
    const val START = 0
    const val INTERRUPT = 1
    const val END = 2
    const val COMPLETE = 3
    const val DISPOSE = 4
    const val EVENT = 5
    const val EMPTY = "<empty>"

    class AnimData(val name: String, val duration: Float, val events: List<Pair<Float, String>>)

    class SkeletonData(val path: String) {
        val animations = LinkedHashMap<String, AnimData>()
        val bones = LinkedHashMap<String, FloatArray>() // name -> x, y (world, setup pose)
        val slots = ArrayList<String>()
        val skins = ArrayList<String>()
        val bounds = FloatArray(4)
    }

    class Skeleton(var data: SkeletonData) {
        var skin: String? = null
        var skinPtr = 0L
        var scaleX = 1f
        var scaleY = 1f
        val attachments = HashMap<String, String>()
        val bonePositions = HashMap<String, FloatArray>()
        val boneScales = HashMap<String, FloatArray>()
    }

    class Bone(val skeleton: Skeleton, val name: String)
    class Skin(val name: String) { val children = ArrayList<Long>() }

    class StateData(var data: SkeletonData) {
        var defaultMix = 0f
        val mixes = HashMap<Pair<String, String>, Float>()
        val extraEvents = HashSet<Triple<String, Int, String>>()
        fun mix(from: String, to: String) = mixes[from to to] ?: defaultMix
    }

    class Entry(val state: State, val track: Int, val anim: String, var loop: Boolean, duration: Float) {
        var ptr = 0L
        var trackTime = 0f
        var animationStart = 0f
        var animationEnd = duration
        var animationLast = -1f
        var delay = 0f
        var timeScale = 1f
        var alpha = 1f
        var mixDuration = 0f
        var mixTime = 0f
        var trackEnd = Float.MAX_VALUE
        var reverse = false
        var shortestRotation = false
        var listener: SpineAnimationStateListener? = null
        var started = false
        var completedLoops = 0
        val duration get() = animationEnd - animationStart
    }

    class State(val stateData: StateData) {
        var ptr = 0L
        var timeScale = 1f
        var listener: SpineAnimationStateListener? = null
        var queueEnabled = true
        val current = HashMap<Int, Entry>()
        val queued = HashMap<Int, ArrayList<Entry>>()
        val events = ArrayList<Triple<Entry, Int, String>>()
        var draining = false
    }

    class Instance(val manager: Long, val paths: Map<String, SkeletonData>, var current: SkeletonData) {
        var skeleton = 0L
        var state = 0L
        var stateData = 0L
        var colorMul = floatArrayOf(1f, 1f, 1f, 1f)
        var colorAdd = floatArrayOf(0f, 0f, 0f, 0f)
        val slotColors = HashMap<String, FloatArray>()
        val attachedSkeletons = HashMap<String, Int>()
    }

    private var nextPtr = 0x1000L
    private var nextHandle = 1
    private val objects = HashMap<Long, Any>()
    private val managers = HashMap<Long, String>()
    /** Skeleton data per manager and path "atlasPath:skelPath". */
    private val cache = HashMap<Long, HashMap<String, SkeletonData>>()
    private val instances = HashMap<Int, Instance>()

    private fun put(o: Any): Long {
        val p = nextPtr++
        objects[p] = o
        return p
    }

    private inline fun <reified T> get(p: Long): T? = objects[p] as? T

    fun checkManager(manager: Long): Boolean =
        managers.containsKey(manager) && instances.values.all { it.manager != manager || objects.containsKey(it.state) }

    override fun createSpineManager(name: String): Long {
        val p = put(name)
        managers[p] = name
        cache[p] = HashMap()
        return p
    }

    override fun destroySpineManager(manager: Long) {
        managers.remove(manager)
        cache.remove(manager)
        objects.remove(manager)
    }

    private fun newInstance(manager: Long, atlasPath: String, skelPaths: Array<String>, outPtrs: LongArray): Int {
        val c = cache[manager] ?: return -1
        val datas = LinkedHashMap<String, SkeletonData>()
        for (s in skelPaths) {
            val d = c["$atlasPath:$s"] ?: return -1
            datas["$atlasPath:$s"] = d
        }
        if (datas.isEmpty()) return -1
        val inst = Instance(manager, datas, datas.values.first())
        bind(inst, inst.current)
        val handle = nextHandle++
        instances[handle] = inst
        outPtrs[0] = inst.skeleton
        outPtrs[1] = inst.state
        outPtrs[2] = inst.stateData
        return handle
    }

    private fun bind(inst: Instance, data: SkeletonData) {
        inst.current = data
        val sd = StateData(data)
        inst.skeleton = put(Skeleton(data))
        inst.stateData = put(sd)
        val st = State(sd)
        inst.state = put(st)
        st.ptr = inst.state
    }

    override fun createInstanceFromCache(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, outPtrs: LongArray): Int =
        newInstance(manager, atlasPath, skelPaths, outPtrs)

    override fun addSkeleton(rendererHash: Int, manager: Long, atlasPath: String, skelPaths: Array<String>, atlasData: ByteArray?, skeletonsData: Array<ByteArray>?, outPtrs: LongArray): Int {
        val c = cache[manager] ?: return -1
        skelPaths.forEachIndexed { i, s ->
            val key = "$atlasPath:$s"
            val bytes = skeletonsData?.getOrNull(i)
            if (bytes != null) c[key] = parse(key, bytes)
        }
        return newInstance(manager, atlasPath, skelPaths, outPtrs)
    }

    override fun freeSkeleton(handle: Int, rendererHash: Int, isAssetsLoaded: Boolean) {
        val inst = instances.remove(handle) ?: return
        objects.remove(inst.skeleton)
        objects.remove(inst.state)
        objects.remove(inst.stateData)
    }

    /** Reads Spine JSON; anything else gives a skeleton with no bones, slots or animations. */
    fun parse(path: String, bytes: ByteArray): SkeletonData {
        val d = SkeletonData(path)
        val text = String(bytes, Charsets.UTF_8).trim()
        if (!text.startsWith("{")) return d
        val root = try { JSONObject(text) } catch (e: Exception) { return d }
        root.optJSONObject("skeleton")?.let {
            d.bounds[0] = it.optDouble("x", 0.0).toFloat()
            d.bounds[1] = it.optDouble("y", 0.0).toFloat()
            d.bounds[2] = it.optDouble("width", 0.0).toFloat()
            d.bounds[3] = it.optDouble("height", 0.0).toFloat()
        }
        root.optJSONArray("bones")?.let { arr ->
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                val parent = d.bones[b.optString("parent", "")]
                // A child bone's position is the parent's position plus the bone's own x and y. A
                // Spine runtime also turns and scales that offset by the parent's rotation and
                // scale, so a rotated or scaled parent gives a different world position there.
                val x = b.optDouble("x", 0.0).toFloat() + (parent?.get(0) ?: 0f)
                val y = b.optDouble("y", 0.0).toFloat() + (parent?.get(1) ?: 0f)
                d.bones[b.getString("name")] = floatArrayOf(x, y)
            }
        }
        root.optJSONArray("slots")?.let { arr -> for (i in 0 until arr.length()) d.slots.add(arr.getJSONObject(i).getString("name")) }
        when (val skins = root.opt("skins")) {
            is JSONArray -> for (i in 0 until skins.length()) d.skins.add(skins.getJSONObject(i).getString("name"))
            is JSONObject -> skins.keys().forEach { d.skins.add(it) }
        }
        root.optJSONObject("animations")?.let { anims ->
            for (name in anims.keys()) {
                val a = anims.getJSONObject(name)
                val events = ArrayList<Pair<Float, String>>()
                a.optJSONArray("events")?.let { ev ->
                    for (i in 0 until ev.length()) {
                        val e = ev.getJSONObject(i)
                        events.add(e.optDouble("time", 0.0).toFloat() to e.getString("name"))
                    }
                }
                val duration = maxOf(maxTime(a), events.maxOfOrNull { it.first } ?: 0f)
                d.animations[name] = AnimData(name, duration, events.sortedBy { it.first })
            }
        }
        return d
    }

    private fun maxTime(o: Any?): Float = when (o) {
        is JSONObject -> o.keys().asSequence().maxOfOrNull { k ->
            if (k == "time") o.optDouble(k, 0.0).toFloat() else maxTime(o.opt(k))
        } ?: 0f
        is JSONArray -> (0 until o.length()).maxOfOrNull { maxTime(o.opt(it)) } ?: 0f
        else -> 0f
    }

    // skeleton instance

    override fun setSkeleton(handle: Int, rendererHash: Int, path: String, outPtrs: LongArray) {
        val inst = instances[handle] ?: return
        val data = inst.paths[path] ?: cache[inst.manager]?.get(path) ?: return
        objects.remove(inst.skeleton)
        objects.remove(inst.state)
        objects.remove(inst.stateData)
        bind(inst, data)
        outPtrs[0] = inst.skeleton
        outPtrs[1] = inst.state
        outPtrs[2] = inst.stateData
    }

    override fun update(handle: Int, rendererHash: Int, delta: Float) {
        val inst = instances[handle] ?: return
        val st = get<State>(inst.state) ?: return
        advance(st, delta * st.timeScale)
        drain(st)
    }

    private fun advance(st: State, delta: Float) {
        for (track in st.current.keys.toList()) {
            val e = st.current[track] ?: continue
            if (!e.started) {
                e.started = true
                st.events.add(Triple(e, START, ""))
            }
            val d = delta * e.timeScale
            val before = e.trackTime
            e.trackTime += d
            e.animationLast = before
            fireKeyedEvents(st, e, before, e.trackTime)
            val dur = e.duration
            if (dur > 0f) {
                val loops = (e.trackTime / dur).toInt()
                if (e.loop) {
                    while (e.completedLoops < loops) {
                        e.completedLoops++
                        st.events.add(Triple(e, COMPLETE, ""))
                    }
                } else if (e.completedLoops == 0 && e.trackTime >= dur) {
                    e.completedLoops = 1
                    st.events.add(Triple(e, COMPLETE, ""))
                }
            } else if (e.completedLoops == 0) {
                e.completedLoops = 1
                st.events.add(Triple(e, COMPLETE, ""))
            }
            val next = st.queued[track]?.firstOrNull()
            if (next != null && e.trackTime >= next.delay) {
                st.queued[track]?.removeAt(0)
                val over = e.trackTime - next.delay
                replace(st, track, next)
                next.started = true
                st.events.add(Triple(next, START, ""))
                next.trackTime = over * next.timeScale
            } else if (e.trackTime >= e.trackEnd) {
                st.current.remove(track)
                st.events.add(Triple(e, END, ""))
                st.events.add(Triple(e, DISPOSE, ""))
            }
        }
    }

    /**
     * Event times are compared with track time directly and animationStart is ignored. A Spine
     * runtime reads the animation at animationStart plus track time. With animationStart 1, an
     * event keyed at 1.5 fires at track time 0.5 there, but here only near 1.5, if at all.
     */
    private fun fireKeyedEvents(st: State, e: Entry, from: Float, to: Float) {
        val a = st.stateData.data.animations[e.anim] ?: return
        val dur = e.duration
        if (a.events.isEmpty()) return
        if (!e.loop || dur <= 0f) {
            for ((t, n) in a.events) if (t >= from && t < to && t <= dur) st.events.add(Triple(e, EVENT, n))
            return
        }
        var base = kotlin.math.floor(from / dur) * dur
        while (base < to) {
            for ((t, n) in a.events) {
                val at = base + t
                if (at >= from && at < to) st.events.add(Triple(e, EVENT, n))
            }
            base += dur
        }
    }

    /**
     * The new entry takes over at once. The old one gets interrupt, end and dispose together, and
     * no blend runs, since mixTime never advances. A Spine runtime keeps an old entry that has
     * already been applied mixing out, and sends its end and dispose only when the mix duration
     * has passed.
     */
    private fun replace(st: State, track: Int, next: Entry) {
        val old = st.current[track]
        st.current[track] = next
        if (old != null && old !== next) {
            if (next.mixDuration == 0f && next.anim != EMPTY) next.mixDuration = st.stateData.mix(old.anim, next.anim)
            st.events.add(Triple(old, INTERRUPT, ""))
            st.events.add(Triple(old, END, ""))
            st.events.add(Triple(old, DISPOSE, ""))
        }
    }

    private fun drain(st: State) {
        if (st.draining) return
        st.draining = true
        try {
            while (st.events.isNotEmpty()) {
                val (e, type, name) = st.events.removeAt(0)
                e.listener?.let { SpineTrackEntry.onEvent(it, st.ptr, type, e.ptr, name) }
                st.listener?.let { SpineTrackEntry.onEvent(it, st.ptr, type, e.ptr, name) }
                if (type == DISPOSE) objects.remove(e.ptr)
            }
        } finally {
            st.draining = false
        }
    }

    override fun renderSkeleton(handle: Int, rendererHash: Int, glHandle: Int) {}

    override fun dropSkeletonGlObjects(handle: Int, rendererHash: Int) {}

    override fun attachSkeletonToSlot(handle: Int, rendererHash: Int, slot: String, bone: String, x: Float, y: Float, dx: Float, dy: Float, rotation: Float, scaleX: Float, scaleY: Float, attachedHandle: Int, glHandle: Int, alpha: Float, premultipliedAlpha: Boolean) {
        val inst = instances[handle] ?: return
        if (attachedHandle == -1) inst.attachedSkeletons.remove(slot) else inst.attachedSkeletons[slot] = attachedHandle
    }

    private fun skeletonOf(handle: Int): Skeleton? = instances[handle]?.let { get<Skeleton>(it.skeleton) }

    /**
     * A position comes only from the setup data or from setBonePosition. Animations never move
     * bones here, whereas a Spine runtime poses the bones from the current animations on every
     * apply.
     */
    private fun bonePos(s: Skeleton, name: String): FloatArray? = s.bonePositions[name] ?: s.data.bones[name]

    override fun getBonePosition(handle: Int, rendererHash: Int, name: String, out: FloatArray) {
        val s = skeletonOf(handle) ?: return
        val p = bonePos(s, name) ?: return
        out[0] = p[0] * s.scaleX
        out[1] = p[1] * s.scaleY
    }

    override fun getBonePositionForTime(handle: Int, rendererHash: Int, name: String, time: Float, out: FloatArray) =
        getBonePosition(handle, rendererHash, name, out)

    override fun setBonePosition(handle: Int, rendererHash: Int, name: String, x: Float, y: Float) {
        skeletonOf(handle)?.bonePositions?.put(name, floatArrayOf(x, y))
    }

    override fun setBoneScale(handle: Int, rendererHash: Int, name: String, x: Float, y: Float) {
        skeletonOf(handle)?.boneScales?.put(name, floatArrayOf(x, y))
    }

    override fun getBounds(handle: Int, rendererHash: Int, index: Int, out: FloatArray) {
        val s = skeletonOf(handle) ?: return
        val b = s.data.bounds
        out[0] = b[0] * s.scaleX; out[1] = b[1] * s.scaleY; out[2] = b[2] * s.scaleX; out[3] = b[3] * s.scaleY
    }

    override fun getSlotBounds(handle: Int, rendererHash: Int, slot: String, out: FloatArray) {
        if (skeletonOf(handle)?.data?.slots?.contains(slot) == true) getBounds(handle, rendererHash, 0, out)
    }

    override fun getSlotAtlasRegion(handle: Int, rendererHash: Int, slot: String, out: FloatArray): Int = 0

    override fun setColorTransform(handle: Int, rendererHash: Int, mul: FloatArray, add: FloatArray) {
        val inst = instances[handle] ?: return
        inst.colorMul = mul.copyOf()
        inst.colorAdd = add.copyOf()
    }

    override fun setSlotColorTransform(handle: Int, rendererHash: Int, slot: String, mul: FloatArray, add: FloatArray, premultipliedAlpha: Boolean) {
        instances[handle]?.slotColors?.put(slot, mul + add)
    }

    override fun setSlotColor4(handle: Int, rendererHash: Int, slot: String, rgba: FloatArray) {
        instances[handle]?.slotColors?.put(slot, rgba.copyOf())
    }

    // skeleton

    override fun skeletonFindBone(skeleton: Long, name: String): Long {
        val s = get<Skeleton>(skeleton) ?: return 0
        return if (s.data.bones.containsKey(name)) put(Bone(s, name)) else 0
    }

    override fun skeletonFindSkin(skeleton: Long, name: String): Long {
        val s = get<Skeleton>(skeleton) ?: return 0
        return if (s.data.skins.contains(name)) put(Skin(name)) else 0
    }

    override fun skeletonGetSkin(skeleton: Long): String? = get<Skeleton>(skeleton)?.skin

    override fun skeletonGetSlotAt(skeleton: Long, index: Int): String = get<Skeleton>(skeleton)?.data?.slots?.getOrNull(index) ?: ""

    override fun skeletonGetSlotCount(skeleton: Long): Int = get<Skeleton>(skeleton)?.data?.slots?.size ?: 0

    override fun skeletonHasSlot(skeleton: Long, slot: String): Boolean = get<Skeleton>(skeleton)?.data?.slots?.contains(slot) == true

    override fun skeletonSetAttachment(skeleton: Long, slot: String, attachment: String) {
        get<Skeleton>(skeleton)?.attachments?.put(slot, attachment)
    }

    override fun skeletonSetScaleX(skeleton: Long, scale: Float) {
        get<Skeleton>(skeleton)?.scaleX = scale
    }

    override fun skeletonSetScaleY(skeleton: Long, scale: Float) {
        get<Skeleton>(skeleton)?.scaleY = scale
    }

    /**
     * Only the name is kept and no slot attachment changes, whereas Spine's setSkin also switches
     * slot attachments to the new skin's.
     */
    override fun skeletonSetSkin(skeleton: Long, skinName: String) {
        val s = get<Skeleton>(skeleton) ?: return
        s.skin = skinName
        s.skinPtr = 0
    }

    override fun skeletonSetSkinObj(skeleton: Long, skin: Long) {
        val s = get<Skeleton>(skeleton) ?: return
        s.skinPtr = skin
        s.skin = get<Skin>(skin)?.name
    }

    override fun skeletonSetToSetupPose(skeleton: Long) {
        val s = get<Skeleton>(skeleton) ?: return
        s.bonePositions.clear()
        s.boneScales.clear()
        s.attachments.clear()
    }

    override fun boneGetWorldX(bone: Long): Float {
        val b = get<Bone>(bone) ?: return 0f
        return (bonePos(b.skeleton, b.name)?.get(0) ?: 0f) * b.skeleton.scaleX
    }

    override fun boneGetWorldY(bone: Long): Float {
        val b = get<Bone>(bone) ?: return 0f
        return (bonePos(b.skeleton, b.name)?.get(1) ?: 0f) * b.skeleton.scaleY
    }

    override fun boneGetScaleX(bone: Long): Float = get<Bone>(bone)?.let { it.skeleton.boneScales[it.name]?.get(0) } ?: 1f

    override fun boneGetScaleY(bone: Long): Float = get<Bone>(bone)?.let { it.skeleton.boneScales[it.name]?.get(1) } ?: 1f

    override fun boneSetScaleX(bone: Long, scale: Float) {
        val b = get<Bone>(bone) ?: return
        b.skeleton.boneScales.getOrPut(b.name) { floatArrayOf(1f, 1f) }[0] = scale
    }

    override fun boneSetScaleY(bone: Long, scale: Float) {
        val b = get<Bone>(bone) ?: return
        b.skeleton.boneScales.getOrPut(b.name) { floatArrayOf(1f, 1f) }[1] = scale
    }

    // skins

    override fun createCompositeSkin(name: String): Long = put(Skin(name))

    /**
     * Only the child pointer is recorded, whereas Spine's addSkin copies the child skin's
     * attachments into the composite skin.
     */
    override fun skinAddChild(skin: Long, child: Long) {
        get<Skin>(skin)?.children?.add(child)
    }

    override fun destroyCompositeSkin(skin: Long) {
        objects.remove(skin)
    }

    // animation state data

    override fun animDataAddEvent(data: Long, animName: String, index: Int, eventName: String) {
        get<StateData>(data)?.extraEvents?.add(Triple(animName, index, eventName))
    }

    override fun animDataHasEvent(data: Long, animName: String, index: Int, eventName: String): Boolean {
        val sd = get<StateData>(data) ?: return false
        if (sd.extraEvents.contains(Triple(animName, index, eventName))) return true
        val a = sd.data.animations[animName] ?: return false
        return a.events.getOrNull(index)?.second == eventName
    }

    override fun animDataSetDefaultMix(data: Long, mix: Float) {
        get<StateData>(data)?.defaultMix = mix
    }

    override fun animDataSetMix(data: Long, from: String, to: String, mix: Float) {
        get<StateData>(data)?.mixes?.put(from to to, mix)
    }

    // animation state

    private fun newEntry(st: State, track: Int, name: String, loop: Boolean): Entry? {
        // For an animation name the data lacks, the set, add and empty calls return 0 and change
        // nothing, whereas a Spine runtime rejects an unknown animation name.
        val duration = if (name == EMPTY) 0f else st.stateData.data.animations[name]?.duration ?: return null
        val e = Entry(st, track, name, loop, duration)
        e.ptr = put(e)
        return e
    }

    override fun animStateSetAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean): Long {
        val st = get<State>(state) ?: return 0
        val e = newEntry(st, trackIndex, name, loop) ?: return 0
        st.queued[trackIndex]?.let { q -> q.forEach { st.events.add(Triple(it, DISPOSE, "")) }; q.clear() }
        replace(st, trackIndex, e)
        e.started = true
        st.events.add(Triple(e, START, ""))
        drain(st)
        return e.ptr
    }

    override fun animStateAddAnimation(state: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long {
        val st = get<State>(state) ?: return 0
        val e = newEntry(st, trackIndex, name, loop) ?: return 0
        enqueue(st, trackIndex, e, delay)
        return e.ptr
    }

    private fun enqueue(st: State, track: Int, e: Entry, delay: Float) {
        val q = st.queued.getOrPut(track) { ArrayList() }
        val last = q.lastOrNull() ?: st.current[track]
        if (last == null || !st.queueEnabled) {
            q.clear()
            replace(st, track, e)
            e.started = true
            e.trackTime = -maxOf(delay, 0f)
            st.events.add(Triple(e, START, ""))
            drain(st)
            return
        }
        if (e.anim != EMPTY && e.mixDuration == 0f) e.mixDuration = st.stateData.mix(last.anim, e.anim)
        var d = delay
        // A non-positive delay counts one pass of the previous entry's duration. For example,
        // after a looping 1 s animation that has run 2.5 s, a delay of 0 with no mix gives 1, so
        // the switch happens on the next update. A Spine runtime counts to the end of the loop in
        // progress, which here is 3 s.
        if (d <= 0f) d = maxOf(d + last.duration - e.mixDuration, 0f)
        // delay is counted on the track time of the entry before it
        e.delay = d
        q.add(e)
    }

    override fun animStateAddEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float, delay: Float): Long {
        val st = get<State>(state) ?: return 0
        val e = newEntry(st, trackIndex, EMPTY, false) ?: return 0
        e.mixDuration = mixDuration
        enqueue(st, trackIndex, e, delay)
        return e.ptr
    }

    override fun animStateSetEmptyAnimation(state: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float): Long {
        val st = get<State>(state) ?: return 0
        val e = newEntry(st, trackIndex, EMPTY, false) ?: return 0
        e.mixDuration = mixDuration
        replace(st, trackIndex, e)
        e.started = true
        st.events.add(Triple(e, START, ""))
        drain(st)
        return e.ptr
    }

    override fun animStateSetEmptyAnimations(state: Long, rendererHash: Int, mixDuration: Float) {
        val st = get<State>(state) ?: return
        for (track in st.current.keys.toList()) animStateSetEmptyAnimation(state, rendererHash, track, mixDuration)
    }

    override fun animStateClearTrack(state: Long, trackIndex: Int) {
        val st = get<State>(state) ?: return
        st.queued.remove(trackIndex)?.forEach { st.events.add(Triple(it, DISPOSE, "")) }
        st.current.remove(trackIndex)?.let {
            st.events.add(Triple(it, END, ""))
            st.events.add(Triple(it, DISPOSE, ""))
        }
        drain(st)
    }

    override fun animStateClearTracks(state: Long) {
        val st = get<State>(state) ?: return
        for (track in (st.current.keys + st.queued.keys).toList()) animStateClearTrack(state, track)
    }

    override fun animStateDisableQueue(state: Long) {
        get<State>(state)?.queueEnabled = false
    }

    override fun animStateEnableQueue(state: Long) {
        get<State>(state)?.queueEnabled = true
    }

    override fun animStateGetAnimationDuration(state: Long, rendererHash: Int, name: String): Float =
        get<State>(state)?.stateData?.data?.animations?.get(name)?.duration ?: 0f

    override fun animStateGetCurrent(state: Long, trackIndex: Int): Long = get<State>(state)?.current?.get(trackIndex)?.ptr ?: 0

    override fun animStateHasAnimation(state: Long, rendererHash: Int, name: String): Boolean =
        get<State>(state)?.stateData?.data?.animations?.containsKey(name) == true

    override fun animStateSetListener(state: Long, rendererHash: Int, listener: SpineAnimationStateListener) {
        get<State>(state)?.listener = listener
    }

    override fun animStateSetTimeScale(state: Long, timeScale: Float) {
        get<State>(state)?.timeScale = timeScale
    }

    // track entry

    private fun entry(p: Long): Entry? = get<Entry>(p)

    override fun trackEntryGetAnimationName(entry: Long): String? = entry(entry)?.anim
    override fun trackEntryGetAnimationEnd(entry: Long): Float = entry(entry)?.animationEnd ?: 0f
    override fun trackEntrySetAnimationEnd(entry: Long, value: Float) { entry(entry)?.animationEnd = value }
    override fun trackEntryGetAnimationStart(entry: Long): Float = entry(entry)?.animationStart ?: 0f
    override fun trackEntrySetAnimationStart(entry: Long, value: Float) { entry(entry)?.animationStart = value }

    override fun trackEntryGetTrackRemainingTime(entry: Long): Float {
        val e = entry(entry) ?: return 0f
        val dur = e.duration
        if (dur <= 0f) return 0f
        return if (e.loop) dur - (maxOf(e.trackTime, 0f) % dur) else maxOf(dur - e.trackTime, 0f)
    }

    override fun trackEntryGetTrackTime(entry: Long): Float = entry(entry)?.trackTime ?: 0f

    override fun trackEntrySetTrackTime(entry: Long, value: Float) {
        val e = entry(entry) ?: return
        e.trackTime = value
        val dur = e.duration
        e.completedLoops = if (dur > 0f) (maxOf(value, 0f) / dur).toInt().let { if (e.loop) it else minOf(it, 1) } else 0
    }

    override fun trackEntryIsComplete(entry: Long): Boolean {
        val e = entry(entry) ?: return false
        return e.trackTime >= e.duration
    }

    /**
     * Alpha, mix time, reverse and shortest rotation are stored and never read here, whereas in
     * Spine they change how the entry poses the skeleton.
     */
    override fun trackEntrySetAlpha(entry: Long, alpha: Float) { entry(entry)?.alpha = alpha }
    override fun trackEntrySetAnimationLast(entry: Long, value: Float) { entry(entry)?.animationLast = value }
    override fun trackEntrySetDelay(entry: Long, delay: Float) { entry(entry)?.delay = delay }
    override fun trackEntrySetListener(entry: Long, rendererHash: Int, listener: SpineAnimationStateListener?) { entry(entry)?.listener = listener }
    override fun trackEntrySetLoop(entry: Long, loop: Boolean) { entry(entry)?.loop = loop }
    override fun trackEntrySetMixDuration(entry: Long, value: Float) { entry(entry)?.mixDuration = value }
    override fun trackEntrySetMixTime(entry: Long, value: Float) { entry(entry)?.mixTime = value }
    override fun trackEntrySetReverse(entry: Long, reverse: Boolean) { entry(entry)?.reverse = reverse }
    override fun trackEntrySetShortestRotation(entry: Long, value: Boolean) { entry(entry)?.shortestRotation = value }
    override fun trackEntrySetTimeScale(entry: Long, timeScale: Float) { entry(entry)?.timeScale = timeScale }
    override fun trackEntrySetTrackEnd(entry: Long, value: Float) { entry(entry)?.trackEnd = value }
}
