package bridge

import drawing.messaging.PigeonUtils.Layer

/**
 * What the drawing view reports to the Flutter side. DrawingView calls these on the main thread.
 */
interface FlutterBridgeHandler {
    fun onEvent(event: String)
    fun onDryChanged(value: Boolean)
    fun onStackUpdated(undo: Boolean, redo: Boolean)
    fun onLayersChanged(layers: List<Layer>)
    fun onStart()
    fun onStop()
}
