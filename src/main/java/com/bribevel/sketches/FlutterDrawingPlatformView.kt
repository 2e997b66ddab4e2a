/*
 * Connects a Flutter platform view to a native DrawingView in both directions. Dart calls arrive
 * through the DrawingHostApi channels and are forwarded to the view. On the way, logical
 * coordinates are scaled by display density, Longs are narrowed to Int and Doubles to Float.
 * Asynchronous view completions become replies on the ResultCallback passed in. In the other
 * direction, the view's FlutterBridgeHandler callbacks are sent to Dart through DrawingFlutterApi,
 * and Dart's replies are ignored. A companion field records which instance owns the host channels,
 * so disposing an older instance does not unregister a newer one.
 */
package com.bribevel.sketches

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import bridge.FlutterBridgeHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import java.io.IOException
import java.io.InputStream
import drawing.messaging.PigeonUtils.BrushSettings
import drawing.messaging.PigeonUtils.DrawingFlutterApi
import drawing.messaging.PigeonUtils.DrawingHostApi
import drawing.messaging.PigeonUtils.Layer
import drawing.messaging.PigeonUtils.ResultCallback

/**
 * Implements three roles at once. It is the platform view Flutter embeds, the handler for incoming
 * host calls, and the bridge handler passed into the DrawingView constructor through
 * createDrawingView.
 */
internal class FlutterDrawingPlatformView(
    context: Context,
    private val messenger: BinaryMessenger
) : PlatformView, DrawingHostApi, FlutterBridgeHandler {
    /**
     * Property initializers and init blocks run top to bottom, so this must stay above the init
     * block. The init block reads drawingView, and if it ran first this delegate would still be
     * null. That read is also what builds the view during construction, not on first getView.
     */
    private val drawingViewLazy = lazy { createDrawingView(context, this) }

    // Scale factor applied to coordinates coming from Flutter.
    private val density: Float
    /**
     * Channel for messages sent to Dart; every outgoing bridge callback below uses it.
     */
    private val flutterApi: DrawingFlutterApi

    /**
     * Order matters here. Density comes from the freshly built view's resources. The host API is
     * then pointed at this instance and ownership is recorded, so dispose can later tell whether
     * it still owns the channels.
     */
    init {
        Log.w("FlutterDrawingView", "FlutterDrawingView init")
        density = drawingView.getContext().getResources().getDisplayMetrics().density
        DrawingHostApi.setUp(messenger, this)
        registered = this
        this.flutterApi = DrawingFlutterApi(messenger)
    }

    override fun getView(): View {
        Log.v("FlutterDrawingView", "view retrieve")
        return drawingView
    }

    fun hasClipboardImage(): Boolean = this.getClipboardImageUri() != null

    /**
     * Only the first clip item is looked at. Null comes back when there is no primary clip, when
     * it has zero items, or when that item carries no URI, such as plain text. Any URI counts,
     * whatever content it points to.
     */
    fun getClipboardImageUri(): Uri? {
        val clipboard = drawingView.getContext()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val primaryClip = clipboard.primaryClip
        if (primaryClip != null && primaryClip.itemCount > 0) {
            return primaryClip.getItemAt(0).uri
        }
        return null
    }

    @Throws(IOException::class)
    override fun getClipboardData(): ByteArray? {
        val uri = this.getClipboardImageUri() ?: return null

        var stream: InputStream? = null
        try {
            stream = drawingView.getContext().getContentResolver().openInputStream(uri)
            if (stream != null) {
                // Reads the whole content into memory at once. The finally block still closes the
                // stream after this return.
                return stream.readBytes()
            }
            return null
        } catch (e: Exception) {
            Log.w("DrawingViewPlugin", "can't read bytes", e)
            e.printStackTrace()
        } finally {
            if (stream != null) {
                stream.close()
            }
        }
        return null
    }

    override fun onTap(x: Double, y: Double) {
        this.panView(x, y)
    }

    override fun onPan(
        tool: String,
        startX: Double,
        startY: Double,
        hasBrush: Boolean,
        pressure: Double,
        color: Double,
        size: Long,
        opacity: Double,
        isTablet: Boolean,
        isReleased: Boolean
    ): Boolean {
        // The tool string is passed on unchanged and later resolved by name in addStrokeOfType.
        return addStrokeOfType(tool, startX, startY, hasBrush, pressure, color, size, opacity, isTablet, isReleased)
    }

    val drawingView: DrawingView
        get() = this.drawingViewLazy.value

    override fun savePreview(
        width: Long,
        height: Long,
        wet: Boolean,
        checker: Boolean,
        result: ResultCallback<ByteArray?>?
    ) {
        // The canvas export reply arrives later, when the view invokes its completion.
        exportCanvasBytes(width, height, wet, checker, result)
    }

    override fun dispose() {
        Log.w("FlutterDrawingView", "view disposed")
        // After destroy the lazy value is still initialized, so later drawingView reads return the
        // same destroyed view; its host API handlers are removed, unless a newer view has taken them
        // over, so Dart calls no longer reach it.
        drawingView.destroy()
        if (registered === this) {
            DrawingHostApi.setUp(messenger, null)
            registered = null
        }
    }

    override fun onFlutterViewAttached(flutterView: View) {
        Log.w("FlutterDrawingView", "onFlutterViewAttached")
    }

    override fun onFlutterViewDetached() {
        Log.w("FlutterDrawingView", "onFlutterViewDetached")
    }

    override fun setBrushOpacity(value: Double) {
        this.applyBrushOpacity(value)
    }

    override fun setBrushComposing(value: Long) {
        this.applyBrushComposing(value)
    }

    override fun setColor(value: Long) {
        this.applyColor(value)
    }

    /**
     * The delta is narrowed to Float. The value the view returns, presumably the resulting size,
     * is widened back to Double for the reply.
     */
    fun adjustBrushSize(delta: Double, modifier: Boolean): Double {
        return drawingView.adjustBrushSize(delta.toFloat(), modifier).toDouble()
    }

    /**
     * Scales the point like every other coordinate path. The reply is sent only once the view
     * calls back with the picked colour.
     */
    fun pickColorAt(px: Double, py: Double, result: ResultCallback<Long?>?) {
        val x = (px * density).toFloat()
        val y = (py * density).toFloat()
        drawingView.pickColor(x, y) { v: Int -> this.replyWithColor(result, v) }
    }

    /**
     * Taps reuse this path, so a tap reaches the view as a gesture change at the scaled pixel
     * position.
     */
    fun panView(px: Double, py: Double) {
        val x = (px * density).toFloat()
        val y = (py * density).toFloat()
        drawingView.gestureChanged(x, y)
    }

    fun addStrokeOfType(
        type: String,
        x: Double,
        y: Double,
        hasBrush: Boolean,
        pressure: Double,
        color: Double,
        size: Long,
        opacity: Double,
        isTablet: Boolean,
        isReleased: Boolean
    ): Boolean {
        // With a density of 2.75, a Flutter point (100, 40) becomes pixel (275.0, 110.0).
        val px = (x * density).toFloat()
        val py = (y * density).toFloat()
        // Without hasBrush, pressure and color stay null and the view keeps its brush.
        val brushPressure: Float? = if (hasBrush) pressure.toFloat() else null
        // The colour travels as a Double and toLong drops any fraction. For example, 4278190080.0
        // becomes 4278190080L.
        val brushColor: Long? = if (hasBrush) color.toLong() else null
        // The name must match a StrokeType constant exactly. Any other string makes valueOf throw
        // IllegalArgumentException, which propagates out of onPan.
        val strokeType = DrawingView.StrokeType.valueOf(type)

        return drawingView.addStroke(
            strokeType, px, py, brushPressure, brushColor, size,
            opacity.toFloat(), isTablet, isReleased
        )
    }

    /**
     * toInt keeps the low 32 bits, so ARGB bits survive. For example, 0xFF336699 arrives as Long
     * 4281558681 and becomes Int -13408615 with the same bit pattern.
     */
    fun applyColor(value: Long) {
        drawingView.setColor(value.toInt())
    }

    fun applyBrushOpacity(value: Double) {
        drawingView.setBrushOpacity(value.toFloat())
    }

    fun applyBrushComposing(value: Long) {
        drawingView.setBrushComposing(value.toInt())
    }

    /**
     * The preview flag is passed straight through as layer visibility: true shows the layers and
     * false hides them.
     */
    override fun setPreviewMode(value: Boolean) {
        this.setLayersVisible(value)
    }

    fun setLayersVisible(visible: Boolean) {
        drawingView.setLayersVisible(visible)
    }

    /**
     * Like the other callback-style calls, the reply to Dart is sent only when the view invokes
     * the completion lambda, not when this method returns.
     */
    override fun undo(result: ResultCallback<Void?>?) {
        drawingView.undo { replyNullUndo(result) }
    }

    override fun redo(result: ResultCallback<Void?>?) {
        drawingView.redo { replyNullRedo(result) }
    }

    override fun startUndoGroup(result: ResultCallback<Void?>?) {
        drawingView.startUndoGroup { replyNullStartUndoGroup(result) }
    }

    override fun finishUndoGroup(result: ResultCallback<Void?>?) {
        drawingView.finishUndoGroup { replyNullFinishUndoGroup(result) }
    }

    override fun refreshCanvas(result: ResultCallback<Void?>?) {
        drawingView.refreshCanvas { replyNullRefreshCanvas(result) }
    }

    override fun createLayer(
        location: Long,
        stack: Boolean,
        width: Long,
        height: Long,
        result: ResultCallback<Void?>?
    ) {
        addLayer(location, stack, width, height, result)
    }

    /**
     * Layer fields that are null stay null. Compositing mode and opacity are narrowed only when
     * present, and the remaining fields pass through unchanged.
     */
    fun updateLayer(location: Long, data: Layer, result: ResultCallback<Void?>?) {
        drawingView.updateLayer(
            location.toInt(), data.getCompositingMode()?.toInt(), data.getHidden(),
            data.getOpacity()?.toFloat(), data.getSelected(), data.getAlphaLock()
        ) { replyNullUpdateLayer(result) }
    }

    override fun removeLayer(location: Long, result: ResultCallback<Void?>?) {
        drawingView.removeLayer(location.toInt()) { replyNullRemoveLayer(result) }
    }

    /**
     * Location, width and height are narrowed to Int. Values beyond the Int range wrap rather than
     * fail.
     */
    fun addLayer(location: Long, stack: Boolean, width: Long, height: Long, result: ResultCallback<Void?>?) {
        // System.gc() is only a request and may be ignored; it runs before the add call, not
        // after.
        System.gc()
        drawingView.addLayer(location.toInt(), width.toInt(), height.toInt(), stack) {
            replyNullAddLayer(
                result
            )
        }
    }

    fun pasteImageLayer(location: Long, data: ByteArray, result: ResultCallback<Void?>?) {
        drawingView.pasteImageLayer(location.toInt(), data) { replyNullPasteImage(result) }
    }

    fun deleteLayerAt(location: Long, result: ResultCallback<Void?>?) {
        drawingView.deleteLayer(location.toInt()) { replyNullDeleteLayer(result) }
    }

    fun eraseLayerPixels(location: Long, stack: Boolean, result: ResultCallback<Void?>?) {
        drawingView.eraseLayer(location.toInt(), stack) { replyNullEraseLayer(result) }
    }

    fun flipLayerPixels(location: Long, horizontally: Boolean, result: ResultCallback<Void?>?) {
        drawingView.flipLayer(location.toInt(), horizontally) { replyNullFlipLayer(result) }
    }

    /**
     * Answers synchronously, unlike most layer operations, by widening the view's Int index to
     * Long.
     */
    fun getLayerIndex(location: Long): Long {
        return drawingView.getLayerIndex(location.toInt()).toLong()
    }

    override fun loadImageLayer(location: Long, data: ByteArray, result: ResultCallback<Void?>?) {
        drawingView.loadImageLayer(location.toInt(), data) { replyNullLoadImage(result) }
    }

    /**
     * Layer bytes are whatever the view hands to its completion, and that may be null. They are
     * forwarded to Dart unchanged.
     */
    fun exportLayerBytes(location: Long, width: Long, height: Long, result: ResultCallback<ByteArray?>?) {
        drawingView.exportLayer(location.toInt(), width.toInt(), height.toInt()) {
            this.replyWithLayerBytes(result, it)
        }
    }

    fun exportCanvasBytes(
        width: Long,
        height: Long,
        wet: Boolean,
        checker: Boolean,
        result: ResultCallback<ByteArray?>?
    ) {
        drawingView.exportCanvas(
            width.toInt(), height.toInt(), wet, checker
        ) { replyWithCanvasBytes(result, it) }
    }

    fun setPaperTexture(
        type: String,
        color: Long,
        grainType: String,
        grainColor: String,
        result: ResultCallback<Void?>?
    ) {
        // The paper colour is narrowed with toInt in the same way as applyColor. The texture and
        // grain names are passed through unchanged.
        drawingView.setPaper(type, color.toInt(), grainType, grainColor) { replyNullSetPaper(result) }
    }

    fun getPlaceholderId(layer: Long, position: Long): Long {
        return 0
    }

    override fun hasClipboard(): Boolean {
        return this.hasClipboardImage()
    }

    /**
     * This and the following bridge callbacks run from the view toward Dart. Each sends a message
     * and passes its reply to one of the empty handlers below.
     */
    override fun onEvent(event: String) {
        flutterApi.sendEvent(event) { this.onEventSent(it) }
    }

    override fun onDryChanged(value: Boolean) {
        flutterApi.sendDry(value) { this.onDrySent(it) }
    }

    override fun onStackUpdated(undo: Boolean, redo: Boolean) {
        flutterApi.sendStackUpdate(undo, redo) { this.onStackUpdateSent(it) }
    }

    override fun onLayersChanged(layers: List<Layer>) {
        flutterApi.sendLayersUpdate(layers) { this.onLayersUpdateSent(it) }
    }

    override fun onStart() {
        flutterApi.sendStart { this.onStartSent(it) }
    }

    override fun onStop() {
        flutterApi.sendStop { this.onStopSent(it) }
    }

    private fun onEventSent(reply: Void?) {}
    private fun onDrySent(reply: Void?) {}
    private fun onStartSent(reply: Void?) {}
    private fun onStopSent(reply: Void?) {}
    private fun onStackUpdateSent(reply: Void?) {}
    private fun onLayersUpdateSent(reply: Void?) {}

    override fun cropCanvas(x: Long, y: Long, result: ResultCallback<Void?>?) {
        drawingView.cropCanvas(x.toInt(), y.toInt()) { replyNullCrop(result) }
    }

    override fun resizeCanvas(w: Long, h: Long, result: ResultCallback<Void?>?) {
        drawingView.resizeCanvas(w.toInt(), h.toInt()) { replyNullCanvasResize(result) }
    }

    override fun clearHistory() {
        drawingView.clearHistory()
    }

    /**
     * The view reports six preset values. These are packed into a BrushSettings reply by
     * replyWithPresetValues.
     */
    override fun loadPreset(preset: String, result: ResultCallback<BrushSettings?>?) {
        drawingView.loadPreset(preset) { alpha, opacity, width, brushSize, mode, dried ->
            replyWithPresetValues(result, alpha, opacity, width, brushSize, mode, dried)
        }
    }

    override fun setPaper(
        type: String,
        color: Long,
        grainType: String,
        grainColor: String,
        result: ResultCallback<Void?>?
    ) {
        setPaperTexture(type, color, grainType, grainColor, result)
    }

    /**
     * Replies immediately on the calling thread with a fresh list copy, not through a view
     * completion. Later changes to the view's collection do not alter what was sent.
     */
    override fun getLayers(result: ResultCallback<List<Layer>>?) {
        result?.success(drawingView.getLayers().toList())
    }

    override fun getColor(px: Double, py: Double, result: ResultCallback<Long?>?) {
        pickColorAt(px, py, result)
    }

    /**
     * Routes through pasteImageLayer, so it uses the view's paste path, not its loadImageLayer
     * path.
     */
    override fun loadLayer(location: Long, data: ByteArray, result: ResultCallback<Void?>?) {
        pasteImageLayer(location, data, result)
    }

    override fun deleteLayer(location: Long, result: ResultCallback<Void?>?) {
        deleteLayerAt(location, result)
    }

    override fun eraseLayer(location: Long, stack: Boolean, result: ResultCallback<Void?>?) {
        eraseLayerPixels(location, stack, result)
    }

    override fun flipLayer(location: Long, horizontally: Boolean, result: ResultCallback<Void?>?) {
        flipLayerPixels(location, horizontally, result)
    }

    override fun layerIndexOf(location: Long): Long = getLayerIndex(location)

    override fun configureLayer(location: Long, settings: Layer, result: ResultCallback<Void?>?) {
        updateLayer(location, settings, result)
    }

    override fun initializeWindowsView(layer: Long, position: Long): Long =
        getPlaceholderId(layer, position)

    override fun saveLayer(location: Long, width: Long, height: Long, result: ResultCallback<ByteArray?>?) {
        exportLayerBytes(location, width, height, result)
    }

    override fun setBrushSize(size: Double, modifier: Boolean): Double =
        adjustBrushSize(size, modifier)

    private fun replyNullRedo(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyWithLayerBytes(callback: ResultCallback<ByteArray?>?, bytes: ByteArray?) =
        callback?.success(bytes)

    private fun replyWithCanvasBytes(callback: ResultCallback<ByteArray?>?, bytes: ByteArray?) =
        callback?.success(bytes)

    private fun replyNullSetPaper(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullStartUndoGroup(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullUndo(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun createDrawingView(context: Context, plugin: FlutterDrawingPlatformView): DrawingView {
        return DrawingView(context, plugin)
    }

    private fun replyNullLoadImage(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullUpdateLayer(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullRemoveLayer(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullAddLayer(callback: ResultCallback<Void?>?) = callback?.success(null)

    /**
     * Among the reply helpers, only this one and replyNullCanvasResize follow the reply with a
     * collection request. The reply goes to Dart before System.gc() is called.
     */
    private fun replyNullDeleteLayer(callback: ResultCallback<Void?>?) {
        callback?.success(null)
        System.gc()
    }

    private fun replyNullRefreshCanvas(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullEraseLayer(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullFinishUndoGroup(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyNullFlipLayer(callback: ResultCallback<Void?>?) = callback?.success(null)

    /**
     * toLong sign-extends. Opaque black, 0xFF000000, is a negative Int and reaches Dart as
     * -16777216, not 4278190080.
     */
    private fun replyWithColor(callback: ResultCallback<Long?>?, color: Int) =
        callback?.success(color.toLong())

    private fun replyNullPasteImage(callback: ResultCallback<Void?>?) = callback?.success(null)

    private fun replyWithPresetValues(
        callback: ResultCallback<BrushSettings?>?,
        alpha: Float,
        opacity: Float,
        width: Float,
        brushSize: Float,
        mode: Int,
        dried: Boolean
    ) {
        // With no callback nothing is built. Otherwise Floats are widened to Double and the blend
        // mode Int to Long before the single success reply.
        if (callback != null) {
            val settings = BrushSettings()
            settings.setAlpha(alpha.toDouble())
            settings.setOpacity(opacity.toDouble())
            settings.setWidth(width.toDouble())
            settings.setBrushSize(brushSize.toDouble())
            settings.setBlendMode(mode.toLong())
            settings.setDried(dried)
            callback.success(settings)
        }
    }

    private fun replyNullCanvasResize(callback: ResultCallback<Void?>?) {
        callback?.success(null)
        // Same order as replyNullDeleteLayer: reply first, then the collection request.
        System.gc()
    }

    private fun replyNullCrop(callback: ResultCallback<Void?>?) = callback?.success(null)

    /**
     * Shared by every instance in the process. The init block sets it right after taking the
     * channels, and dispose clears it only while it still points at the disposing instance.
     */
    private companion object {
        // The view whose handlers the host API channels hold; each new view takes them over.
        var registered: FlutterDrawingPlatformView? = null
    }
}
