/*
 * Drives a native drawing engine from a GLSurfaceView and forwards the GL lifecycle and app
 * requests to it. The native library is loaded when the class is first used, and every external
 * function binds through JNI to that library. initialize must supply a context before the GL
 * surface exists: onSurfaceCreated hands the engine the app's assets, and onSurfaceChanged sends
 * surface size and display density scale, sets the drawing frame and notifies the listener. Each
 * onDrawFrame renders natively, then moves callbacks queued through post onto the main thread.
 * Results of many native calls come back through the nested listener interfaces rather than return
 * values.
 */
package com.bribevel.sketches.engine

import android.content.Context
import android.content.res.AssetManager
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class DrawingRenderer : GLSurfaceView.Renderer {
    /**
     * Null until initialize and again after release; both surface callbacks skip all native work
     * while it is null.
     */
    private var context: Context? = null
    private var listener: RendererListener? = null

    /**
     * Pixels-per-inch ratio against the default density, set in onSurfaceChanged and sent to the
     * engine there; stays 0 until a surface change happens with a context set.
     */
    var xScale: Float = 0f
    var yScale: Float = 0f

    /**
     * Bound to the main looper so callbacks drained on the GL thread in onDrawFrame run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A concurrent queue because post can be called from any thread while the GL thread polls it
     * in onDrawFrame.
     */
    private val callbacks: Queue<() -> Unit> = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Each external declaration binds by its JNI name and signature to the native library;
     * renaming one or changing its parameters breaks that binding at the first call.
     */
    external fun OnDrawFrame()
    external fun OnSurfaceCreated(javaAssetManager: AssetManager)
    external fun OnSurfaceChanged(width: Int, height: Int, xScale: Float, yScale: Float)
    external fun SetDrawingFrame(x: Int, y: Int, width: Int, height: Int)
    external fun SetScissorEnabled(enabled: Boolean)
    external fun SetBackgroundColor(r: Float, g: Float, b: Float)
    external fun SetCheckerTexture(pixels: ByteArray, width: Int, height: Int)
    external fun SetBackgroundTexture(pixels: ByteArray, width: Int, height: Int)
    external fun SetBackgroundTextureFrame(x: Int, y: Int, width: Int, height: Int)
    external fun SetBackgroundTextureHidden(hidden: Boolean)
    external fun OnTouchBegan(x: Float, y: Float, t: Long)
    external fun OnTouchMoved(x: Float, y: Float, t: Long)
    external fun OnTouchEnded(x: Float, y: Float, t: Long)
    external fun Tap(x: Float, y: Float)
    external fun OnStylusTouchBegan(x: Float, y: Float, t: Long, pressure: Float, pencil: Boolean, altitudeAngle: Float, azimuthX: Float, azimuthY: Float)
    external fun OnStylusTouchMoved(x: Float, y: Float, t: Long, pressure: Float, altitudeAngle: Float, azimuthX: Float, azimuthY: Float)
    external fun OnStylusTouchEnded(x: Float, y: Float, t: Long, pressure: Float, altitudeAngle: Float, azimuthX: Float, azimuthY: Float)
    external fun OnOtherTouchBegan(x: Float, y: Float, t: Long)
    external fun OnOtherTouchMoved(x: Float, y: Float, t: Long)
    external fun OnOtherTouchEnded(x: Float, y: Float, t: Long)
    external fun SetBrushHandler(handler: BrushListener)
    external fun BrushHandlerReturn(coordinates: FloatArray)
    external fun SetBrushColor(r: Float, g: Float, b: Float)
    external fun SetBrushWidth(width: Float, notify: Boolean)
    external fun SetBrushAlpha(alpha: Float)
    external fun SetMinBrushWidth(index: Int, width: Float, notify: Boolean)
    external fun SetMinBrushAlpha(index: Int, opacity: Float)
    external fun GetBrushWidth(): Float
    external fun SetBrushAngle(angle: Float)
    external fun SetBrushSpeed(speed: Float)
    external fun GetBrushAngle(): Float
    external fun SetStrokeOpacity(opacity: Float)
    external fun SetBrushCompositingMode(mode: Int)
    external fun SetDefaultTimeConstant(timeConstant: Float)
    external fun LoadPreset(preset: String, handler: PresetLoadedListener)
    external fun Replay(data: ByteArray, handler: ReplayListener): Int
    external fun ReplayShouldRefresh(): Boolean
    external fun IsAnimating(): Boolean
    external fun RecordNewAnimation(x: Float, y: Float)
    external fun RecordHandlerReturn(data: ByteArray)
    external fun StopRecordCurrentAnimation()
    external fun StopCurrentAnimation()
    external fun CancelCurrentStroke()
    external fun FlushAllEvents(): Boolean
    external fun SetFilterEnabled(enabled: Boolean)
    external fun IsFilterEnabled(): Boolean
    external fun InitUndoManager()
    external fun Undo()
    external fun Redo()
    external fun OpenUndoGroup()
    external fun CloseUndoGroup()
    /**
     * Convenience overload that always passes true for interactionsAllowed; the same pattern
     * applies to CanRedo below.
     */
    fun CanUndo(): Boolean = CanUndo(true)
    external fun CanUndo(interactionsAllowed: Boolean): Boolean
    fun CanRedo(): Boolean = CanRedo(true)
    external fun CanRedo(interactionsAllowed: Boolean): Boolean
    external fun SetUndoStackHandler(handler: UndoStackListener)
    external fun StartRecord(handler: RecordListener)
    external fun StopRecord()
    external fun SetScreenSize(width: Int, height: Int, xScale: Float, yScale: Float)
    external fun SetReplayDocumentSize(width: Int, height: Int)
    external fun SetReplayDocumentOffset(x: Int, y: Int)
    external fun SetReplayOrientation(rotation: Int)
    /**
     * The image is not returned; the engine reports it later through the given listener, so
     * callers must keep the listener alive until it fires.
     */
    external fun GetPreviewPNG(handler: PreviewPNGReadyListener, width: Int, height: Int, wet: Boolean, checker: Boolean)
    external fun GetPreviewRawData(handler: PreviewRawDataReadyListener, width: Int, height: Int, wet: Boolean, checker: Boolean)
    external fun GetLayerCurrentPNG(index: Int, handler: LayerPNGReadyListener, width: Int, height: Int, wet: Boolean)
    external fun GetLayerCurrentRawData(index: Int, handler: LayerRawDataReadyListener, width: Int, height: Int, wet: Boolean)
    external fun SetLayerBasePNG(index: Int, file: ByteArray, handler: LayerBasePNGSetListener)
    external fun SetLayerBaseRawData(index: Int, pixels: ByteArray, handler: LayerBaseRawDataSetListener)
    external fun SetStickerRenderDeltaTime(dt: Float)
    external fun CreateSticker(png: ByteArray)
    external fun CreateStickerFromLayer(index: Int)
    external fun DrawSticker()
    external fun ApplySticker()
    external fun ApplyStickerOnNewLayer(copy: Boolean)
    external fun RemoveSticker()
    external fun StickerExists(): Boolean
    external fun IsTouchInsideSticker(x: Float, y: Float): Boolean
    external fun GetStickerPNG(handler: StickerPNGReadyListener)
    external fun NumberOfLayers(): Int
    /**
     * The stack flag appears on several layer edits, such as SetOpacity, EraseLayer and SetPaper,
     * and is passed through unchanged to the engine.
     */
    external fun AddLayer(width: Int, height: Int, stack: Boolean)
    external fun SetLayerIndex(index: Int)
    external fun GetLayerIndex(): Int
    external fun Move(index: Int, destinationIndex: Int)
    external fun GetUniqueIdentifier(index: Int): String
    external fun GetOpacity(index: Int): Float
    external fun SetOpacity(index: Int, opacity: Float, stack: Boolean)
    external fun GetCompositingMode(index: Int): Int
    external fun SetCompositingMode(index: Int, compositingMode: Int)
    external fun IsHidden(index: Int): Boolean
    external fun SetHidden(index: Int, hidden: Boolean)
    external fun SetAlphaLocked(index: Int, alphaLocked: Boolean)
    external fun IsAlphaLocked(index: Int): Boolean
    external fun SetDarkenEdgesOpacity(index: Int, opacity: Float)
    external fun Duplicate(index: Int)
    external fun Merge(index: Int, destinationIndex: Int)
    external fun Flip(index: Int, horizontally: Boolean)
    external fun IsMainLayerWet(): Boolean
    external fun DryMainLayer(): Boolean
    external fun DeleteLayer(index: Int)
    external fun ApplyRenderLayer()
    external fun SetRenderLayerWithRawData(pixels: ByteArray, alphaLocked: Boolean, handler: RenderLayerListener)
    external fun SetMaskPixels(pixels: ByteArray)
    external fun SetMaskFileName(fileName: String)
    external fun SetTesselatorClosePathSmoothingEnable(value: Boolean)
    external fun EraseLayer(index: Int, stack: Boolean)
    external fun EraseLayerWithMask(index: Int, pixels: ByteArray)
    external fun EraseLayerWithPaths(index: Int, pathCount: Int, pathsPoints: FloatArray, pathsInfo: LongArray)
    external fun BlendLayerWithRawData(index: Int, pixels: ByteArray, compositingMode: Int, blendDstFactor: Int, interpolate: Boolean)
    external fun BlendLayerWithRawDataWH(index: Int, pixels: ByteArray, compositingMode: Int, blendDstFactor: Int, interpolate: Boolean, width: Int, height: Int)
    /**
     * The only native entry here that declares nullable parameters, so null may be passed for the
     * paper name, color, grains or handler.
     */
    external fun SetPaper(paperName: String?, paperColor: FloatArray?, alphaGrainName: String?, colorGrainName: String?, handler: PaperSetListener?, stack: Boolean)
    external fun SetFillingHandler(handler: FillingListener)
    external fun TesselationHandlerReturn(erase: Boolean, alphaLocked: Boolean, pathCount: Int, pathsPoints: FloatArray, pathsInfo: LongArray, edgePreset: String, alpha: Float, angle: Float, scale: Float, grains: Array<String>, grainFactors: FloatArray, grainModes: IntArray)
    external fun FillingHandlerReturn(buffer: ByteArray, erase: Boolean, alphaLocked: Boolean, edgePoints: ByteArray, edgePreset: String, alpha: Float, angle: Float, scale: Float, grains: Array<String>, grainFactors: FloatArray, grainModes: IntArray)
    external fun FillLayerWithColorAtPosition(index: Int, x: Float, y: Float, alpha: Float, angle: Float, scale: Float, grains: Array<String>, grainFactors: FloatArray, grainModes: IntArray)
    external fun GetColorAtPoint(x: Float, y: Float, handler: ColorListener)
    /**
     * Receives surfaceInitialized on the GL thread after each onSurfaceChanged, not only the first
     * one, so the implementation must tolerate repeated calls.
     */
    interface RendererListener {
        fun surfaceInitialized()
    }

    /**
     * Native calls take plain Int modes, such as SetCompositingMode and SetBrushCompositingMode,
     * so pass value, for example Multiply.value is 1, not the ordinal.
     */
    enum class CompositingMode(val value: Int) {
        Normal(0),
        Multiply(1),
        Screen(2),
        Lighten(3),
        Darken(4),
        Auto(5)
    }

    interface BrushListener {
        fun onRenderAtPoint(coordinates: FloatArray?)
    }

    interface PresetLoadedListener {
        fun onPresetLoaded(loaded: Boolean, brushAlpha: Float, opacity: Float, brushWidth: Float, blendMode: Int, dried: Boolean)
    }

    interface ReplayListener {
        fun onReplayNeeded(bytes: ByteArray?)
    }

    interface RecordListener {
        fun onAppendData(bytes: ByteArray?)
        fun onRecordNeeded()
    }

    interface UndoStackListener {
        fun onUndoStackUndoEvent(eventName: ByteArray?)
        fun onUndoStackRedoEvent(eventName: ByteArray?)
        fun onUndoStackStackEvent(eventName: ByteArray?)
        fun onUndoStackUnstackEvent(eventName: ByteArray?)
    }

    interface PreviewPNGReadyListener {
        fun onPreviewPNGReady(png: ByteArray?)
    }

    interface PreviewRawDataReadyListener {
        fun onPreviewRawDataReady(pixels: ByteArray?)
    }

    interface LayerPNGReadyListener {
        fun onLayerPNGReady(index: Int, file: ByteArray?)
    }

    interface LayerRawDataReadyListener {
        fun onLayerRawDataReady(index: Int, pixels: ByteArray?)
    }

    interface LayerBasePNGSetListener {
        fun onLayerBasePNGSet(index: Int)
    }

    interface LayerBaseRawDataSetListener {
        fun onLayerBaseRawDataSet(index: Int)
    }

    interface RenderLayerListener {
        fun onRender(renderTextureID: Int, renderTextureFramebuffer: Int, layerTextureID: Int)
    }

    interface PaperSetListener {
        fun onPaperSet()
    }

    interface StickerPNGReadyListener {
        fun onStickerPNGReady(file: ByteArray?)
    }

    /**
     * Both callbacks receive coordinates from the engine; after a fill, results are handed back
     * through FillingHandlerReturn or TesselationHandlerReturn.
     */
    interface FillingListener {
        fun onFillingNeeded(coordinates: FloatArray?)

        /**
         * Declares the checked exception for Java implementers and callers; Kotlin itself does not
         * enforce it.
         */
        @Throws(CloneNotSupportedException::class)
        fun onTesselationNeeded(coordinates: FloatArray?)
    }

    interface ColorListener {
        fun onColorReady(color: FloatArray?)
    }

    /**
     * Must run before the GL surface is created, or onSurfaceCreated skips OnSurfaceCreated and
     * the engine never receives the asset manager. Holds strong references until release.
     */
    fun initialize(context: Context, listener: RendererListener) {
        this.context = context
        this.listener = listener
    }

    /**
     * Safe to call from any thread. The callback runs on the main thread only after the next
     * onDrawFrame completes, and nothing here requests that frame, so a queued callback waits
     * until the view renders again.
     */
    fun post(callback: () -> Unit) {
        callbacks.add(callback)
    }

    /**
     * Only drops the references; callbacks already queued still drain on later frames, and the
     * native engine state is left as it is.
     */
    fun release() {
        context = null
        listener = null
    }

    /**
     * The native frame is drawn first, so posted callbacks observe the engine state after that
     * frame.
     */
    override fun onDrawFrame(gl: GL10) {
        OnDrawFrame()

        // Queued callbacks run on the main thread once the frame is drawn.
        var callback = callbacks.poll()
        while (callback != null) {
            // Copying to a val is required: a lambda capturing the var callback would read its
            // later value, which ends as null, rather than this callback.
            val function = callback
            handler.post { function() }
            callback = callbacks.poll()
        }
    }

    /**
     * Order matters: the engine learns the surface size and scale before the drawing frame is set
     * to cover the whole surface, and only then is the listener told the surface is ready.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // Filled in by getMetrics below; without a context it is never used.
        val dm = DisplayMetrics()
        context?.let {
            val windowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(dm)
            // DENSITY_DEFAULT is 160, so a display with xdpi 480 gives xScale 3.0, and one with
            // 240 gives 1.5.
            xScale = dm.xdpi / DisplayMetrics.DENSITY_DEFAULT
            yScale = dm.ydpi / DisplayMetrics.DENSITY_DEFAULT
            OnSurfaceChanged(width, height, xScale, yScale)
            SetDrawingFrame(0, 0, width, height)
            listener?.surfaceInitialized()
        }
    }

    /**
     * Runs on the GL thread whenever a new GL context is created, so the engine may receive
     * OnSurfaceCreated more than once over the view's life.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.d(TAG, "onSurfaceCreated")
        context?.let {
            OnSurfaceCreated(it.assets)
        }
    }

    companion object {
        private const val TAG = "DrawingRenderer"

        /**
         * Runs when the companion is first initialized, which happens as the class is first used,
         * so the library is loaded before any external method can be called; a missing library
         * fails here with UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("engine")
        }
    }
}
