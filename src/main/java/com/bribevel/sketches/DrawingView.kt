/*
 * Methods the bridge calls send their work through engine, which queues it on the GL thread, so
 * calls run in the order made. Methods that return a value block on the task's get; the rest
 * answer through a done callback or a listener reply sent with renderer.post. Undo-stack events
 * and layer edits reach the handler as snapshots taken on the GL thread. The stroking flag carries
 * a stroke's state from one addStroke call to the next.
 */
package com.bribevel.sketches

import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.SystemClock
import bridge.FlutterBridgeHandler
import com.bribevel.sketches.engine.DrawingRenderer
import drawing.messaging.PigeonUtils.Layer
import java.lang.reflect.Proxy
import java.util.concurrent.FutureTask
import javax.microedition.khronos.opengles.GL10

/**
 * The GL view that runs DrawingRenderer. Every engine call runs on the GL thread and is followed
 * there by a frame, so the replies queued with renderer.post reach the main thread even when no
 * surface frame is drawn (view off screen, or no GL at all as under Robolectric).
 */
class DrawingView(context: Context, private val handler: FlutterBridgeHandler) : GLSurfaceView(context) {

    /** The kind of pointer a stroke comes from; the names are the tool strings Dart sends. */
    enum class StrokeType { touch, stylus, other }

    private val renderer = DrawingRenderer()

    // DrawingRenderer.onDrawFrame draws through the engine's own context and never reads gl.
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    // GL thread only: whether a stroke has begun and not been released.
    private var stroking = false

    /**
     * All four stack events take one path, so every change of the undo stack sends fresh undo and
     * redo flags.
     */
    private val undoListener = object : DrawingRenderer.UndoStackListener {
        override fun onUndoStackUndoEvent(eventName: ByteArray?) = stackChanged(eventName)
        override fun onUndoStackRedoEvent(eventName: ByteArray?) = stackChanged(eventName)
        override fun onUndoStackStackEvent(eventName: ByteArray?) = stackChanged(eventName)
        override fun onUndoStackUnstackEvent(eventName: ByteArray?) = stackChanged(eventName)
    }

    init {
        // GLSurfaceView needs the client version before setRenderer, and the render mode and
        // queued events only after it, once its GL thread exists; this order must stay.
        setEGLContextClientVersion(2)
        renderer.initialize(context, object : DrawingRenderer.RendererListener {
            override fun surfaceInitialized() {
                // Goes through post like every other reply, so onStart reaches the handler on the
                // main thread.
                renderer.post { handler.onStart() }
            }
        })
        setRenderer(renderer)
        // The surface then draws only when asked, which engine does after each call.
        renderMode = RENDERMODE_WHEN_DIRTY
        // Queued first, so the undo manager and its listener exist before any later engine call.
        engine {
            InitUndoManager()
            SetUndoStackHandler(undoListener)
        }
    }

    /**
     * The extra onDrawFrame after the block sends out what the block posted. The task is returned
     * so callers can wait with get, which must not happen on the GL thread itself, where the task
     * could never run.
     */
    private fun <T> engine(block: DrawingRenderer.() -> T): FutureTask<T> {
        // also keeps the block's result as the task's value while the frame runs after it.
        val task = FutureTask { renderer.block().also { renderer.onDrawFrame(gl) } }
        queueEvent(task)
        requestRender()
        return task
    }

    // Runs on the GL thread, inside the engine call that changed the undo stack.
    private fun stackChanged(eventName: ByteArray?) {
        // Read while the engine call that changed the stack is still running, so the flags match
        // this change and not a later one.
        val undo = renderer.CanUndo()
        val redo = renderer.CanRedo()
        renderer.post {
            // A null event name skips onEvent but still sends the stack update; the bytes are
            // decoded as UTF-8.
            eventName?.let { handler.onEvent(String(it)) }
            handler.onStackUpdated(undo, redo)
        }
    }

    /**
     * Builds one Layer per index from 0 to NumberOfLayers() minus one; with three layers and
     * current index 1, only the second is selected. Mode and opacity are widened to Long and
     * Double for the message type.
     */
    private fun DrawingRenderer.readLayers(): Array<Layer> {
        val current = GetLayerIndex()
        return Array(NumberOfLayers()) { i ->
            Layer().apply {
                compositingMode = GetCompositingMode(i).toLong()
                hidden = IsHidden(i)
                opacity = GetOpacity(i).toDouble()
                selected = i == current
                alphaLock = IsAlphaLocked(i)
            }
        }
    }

    private fun DrawingRenderer.layersChanged() {
        val changed = readLayers()
        // Read on the GL thread before posting, so the handler sees the layers as they were after
        // this call.
        post { handler.onLayersChanged(changed.toList()) }
    }

    /**
     * Splits packed ARGB into RGBA floats from 0 to 1; 0xFF336699 gives 0.2, 0.4, 0.6 and 1.0.
     */
    private fun rgba(argb: Int) =
        floatArrayOf(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f, Color.alpha(argb) / 255f)

    /** The layers as the engine holds them once the calls queued before have run. */
    fun getLayers(): Array<Layer> = engine { readLayers() }.get()

    fun gestureChanged(x: Float, y: Float) {
        // Not awaited: the tap is queued and the caller goes on.
        engine { Tap(x, y) }
    }

    /**
     * One pan event: the first after a release begins a stroke, isReleased ends it. Returns
     * whether the stroke goes on.
     */
    fun addStroke(
        type: StrokeType, x: Float, y: Float, pressure: Float?, color: Long?, size: Long,
        opacity: Float, isTablet: Boolean, isReleased: Boolean
    ): Boolean = engine {
        // Only a given color changes the brush; toInt keeps the low 32 bits, the packed ARGB
        // value.
        color?.let { applyColor(it.toInt()) }
        // Width and opacity are set on each pan event, so a change takes effect mid-stroke.
        SetBrushWidth(size.toFloat(), false)
        SetStrokeOpacity(opacity)
        val t = SystemClock.uptimeMillis()
        // Missing pressure counts as full; only the stylus calls use it.
        val p = pressure ?: 1f
        // A release wins over an open stroke. The first event gives 0 and begins, later ones give
        // 1 and move, and a released one gives 2 and ends, even when no stroke was begun.
        val phase = if (isReleased) 2 else if (stroking) 1 else 0
        when (type) {
            StrokeType.touch -> when (phase) {
                0 -> OnTouchBegan(x, y, t)
                1 -> OnTouchMoved(x, y, t)
                else -> OnTouchEnded(x, y, t)
            }
            StrokeType.stylus -> when (phase) {
                // The stylus is reported upright, with 0 for the two other angles.
                0 -> OnStylusTouchBegan(x, y, t, p, isTablet, STYLUS_ALTITUDE, 0f, 0f)
                1 -> OnStylusTouchMoved(x, y, t, p, STYLUS_ALTITUDE, 0f, 0f)
                else -> OnStylusTouchEnded(x, y, t, p, STYLUS_ALTITUDE, 0f, 0f)
            }
            StrokeType.other -> when (phase) {
                0 -> OnOtherTouchBegan(x, y, t)
                1 -> OnOtherTouchMoved(x, y, t)
                else -> OnOtherTouchEnded(x, y, t)
            }
        }
        // Set after dispatch, so the phase above saw the state before this event.
        stroking = !isReleased
        if (isReleased) {
            // Wetness is read once the stroke has ended, and the result is posted.
            val dry = !IsMainLayerWet()
            post { handler.onDryChanged(dry) }
        }
        // The task's value: false after a release, true otherwise.
        stroking
    }.get()

    private fun DrawingRenderer.applyColor(argb: Int) {
        // Color and alpha go in by separate calls, both taken from rgba.
        val c = rgba(argb)
        SetBrushColor(c[0], c[1], c[2])
        SetBrushAlpha(c[3])
    }

    fun setColor(argb: Int) {
        engine { applyColor(argb) }
    }

    fun setBrushOpacity(opacity: Float) {
        engine { SetStrokeOpacity(opacity) }
    }

    fun setBrushComposing(mode: Int) {
        engine { SetBrushCompositingMode(mode) }
    }

    /** Sets the brush width (modifier asks the engine to notify) and returns the width it took. */
    fun adjustBrushSize(size: Float, modifier: Boolean): Float = engine {
        // The width is read back in the same task, so the caller gets the engine's value right
        // after the set.
        SetBrushWidth(size, modifier)
        GetBrushWidth()
    }.get()

    fun loadPreset(
        preset: String,
        done: (alpha: Float, opacity: Float, width: Float, brushSize: Float, mode: Int, dried: Boolean) -> Unit
    ) {
        engine {
            LoadPreset(preset, object : DrawingRenderer.PresetLoadedListener {
                override fun onPresetLoaded(
                    loaded: Boolean, brushAlpha: Float, opacity: Float, brushWidth: Float, blendMode: Int, dried: Boolean
                ) {
                    // The reply may come after this task; the brush width is read at that moment
                    // and posted beside the preset's own width.
                    val brushSize = renderer.GetBrushWidth()
                    renderer.post { done(brushAlpha, opacity, brushWidth, brushSize, blendMode, dried) }
                }
            })
        }
    }

    fun pickColor(x: Float, y: Float, done: (Int) -> Unit) {
        engine {
            GetColorAtPoint(x, y, object : DrawingRenderer.ColorListener {
                override fun onColorReady(color: FloatArray?) {
                    // A null color becomes four zeros, a transparent black pick; each channel is
                    // scaled to 255 and truncated, so 0.5 gives 127.
                    val c = color ?: FloatArray(4)
                    val argb = Color.argb((c[3] * 255).toInt(), (c[0] * 255).toInt(), (c[1] * 255).toInt(), (c[2] * 255).toInt())
                    renderer.post { done(argb) }
                }
            })
        }
    }

    fun setLayersVisible(visible: Boolean) {
        engine {
            // Every layer gets the same hidden flag, then the new state is reported once.
            for (i in 0 until NumberOfLayers()) SetHidden(i, !visible)
            layersChanged()
        }
    }

    fun undo(done: () -> Unit) {
        // Stack events from Undo post their update before done is posted, since both go through
        // post in this order.
        engine { Undo(); post(done) }
    }

    fun redo(done: () -> Unit) {
        engine { Redo(); post(done) }
    }

    fun startUndoGroup(done: () -> Unit) {
        engine { OpenUndoGroup(); post(done) }
    }

    fun finishUndoGroup(done: () -> Unit) {
        engine { CloseUndoGroup(); post(done) }
    }

    fun refreshCanvas(done: () -> Unit) {
        // Does no engine work; done is posted once the calls queued before it and this frame have
        // run.
        engine { post(done) }
    }

    fun clearHistory() {
        // The same call the constructor uses to set up the undo manager.
        engine { InitUndoManager() }
    }

    /** Adds a width x height layer, moved to index location. */
    fun addLayer(location: Int, width: Int, height: Int, stack: Boolean, done: () -> Unit) {
        engine {
            AddLayer(width, height, stack)
            // AddLayer puts the new layer last; Move carries it from that top index to location,
            // so with three layers it moves from 3.
            Move(NumberOfLayers() - 1, location)
            layersChanged()
            post(done)
        }
    }

    fun updateLayer(
        index: Int, compositingMode: Int?, hidden: Boolean?, opacity: Float?, selected: Boolean?,
        alphaLock: Boolean?, done: () -> Unit
    ) {
        engine {
            // A null argument leaves that property as it is; selected only ever selects, since
            // false or null changes nothing.
            compositingMode?.let { SetCompositingMode(index, it) }
            hidden?.let { SetHidden(index, it) }
            opacity?.let { SetOpacity(index, it, true) }
            if (selected == true) SetLayerIndex(index)
            alphaLock?.let { SetAlphaLocked(index, it) }
            layersChanged()
            post(done)
        }
    }

    fun removeLayer(index: Int, done: () -> Unit) = deleteLayer(index, done)

    fun deleteLayer(index: Int, done: () -> Unit) {
        engine {
            DeleteLayer(index)
            layersChanged()
            post(done)
        }
    }

    fun eraseLayer(index: Int, stack: Boolean, done: () -> Unit) {
        // Unlike the layer edits above, erasing sends no layer list.
        engine { EraseLayer(index, stack); post(done) }
    }

    fun flipLayer(index: Int, horizontally: Boolean, done: () -> Unit) {
        engine { Flip(index, horizontally); post(done) }
    }

    /** The engine has one current layer; the argument does not choose among others. */
    fun getLayerIndex(location: Int): Int = engine { GetLayerIndex() }.get()

    fun loadImageLayer(index: Int, png: ByteArray, done: () -> Unit) = pasteImageLayer(index, png, done)

    fun pasteImageLayer(index: Int, png: ByteArray, done: () -> Unit) {
        engine {
            SetLayerBasePNG(index, png, object : DrawingRenderer.LayerBasePNGSetListener {
                // done waits for the engine's listener, not for this task; the index it passes is
                // not used.
                override fun onLayerBasePNGSet(index: Int) = post(done)
            })
        }
    }

    fun exportLayer(index: Int, width: Int, height: Int, done: (ByteArray?) -> Unit) {
        engine {
            GetLayerCurrentPNG(index, object : DrawingRenderer.LayerPNGReadyListener {
                // The PNG bytes, or null, go to done on the main thread.
                override fun onLayerPNGReady(index: Int, file: ByteArray?) = post { done(file) }
            }, width, height, false)
        }
    }

    fun exportCanvas(width: Int, height: Int, wet: Boolean, checker: Boolean, done: (ByteArray?) -> Unit) {
        engine {
            GetPreviewPNG(object : DrawingRenderer.PreviewPNGReadyListener {
                override fun onPreviewPNGReady(png: ByteArray?) = post { done(png) }
            }, width, height, wet, checker)
        }
    }

    fun setPaper(type: String, color: Int, grainType: String, grainColor: String, done: () -> Unit) {
        engine {
            // The paper color goes in as RGBA floats; the grain color string passes through as
            // given.
            SetPaper(type, rgba(color), grainType, grainColor, object : DrawingRenderer.PaperSetListener {
                override fun onPaperSet() = post(done)
            }, true)
        }
    }

    fun cropCanvas(width: Int, height: Int, done: () -> Unit) {
        // The drawing frame starts at the origin with the given size.
        engine { SetDrawingFrame(0, 0, width, height); post(done) }
    }

    fun resizeCanvas(width: Int, height: Int, done: () -> Unit) {
        engine { SetScreenSize(width, height, xScale, yScale); post(done) }
    }

    fun destroy() {
        // Runs on the caller's thread, not through engine: onStop is sent first, then the renderer
        // is released.
        handler.onStop()
        renderer.release()
    }

    companion object {
        // A stylus held upright, in radians.
        private const val STYLUS_ALTITUDE = (Math.PI / 2).toFloat()
    }
}
