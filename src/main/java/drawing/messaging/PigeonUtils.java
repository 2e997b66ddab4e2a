/*
 * Carries calls between Dart and the drawing view over Flutter message channels, one channel per
 * method. DrawingHostApi.setUp registers a handler for each host method. Each handler unpacks the
 * argument list by position and calls the api, then replies through setUpHandler: a result is
 * wrapped in a one-item list and a thrown error in a three-item list. DrawingFlutterApi sends in
 * the other direction and hands its callback null once Dart replies. Both directions share
 * PigeonCodec, which writes BrushSettings and Layer as a tag byte followed by their field list, so
 * that list order is the wire format both sides must keep.
 */
package drawing.messaging;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pigeon-style messaging between the Dart drawing screen and the drawing view: the host API
 * (Dart to native), the Flutter API (native to Dart), their data classes and codec. Every
 * method has its own channel, "dev.flutter.pigeon.sketches.&lt;Api&gt;.&lt;method&gt;". Arguments
 * travel as a list; a host reply is a one-item list with the result, or [error, type, details].
 */
public class PigeonUtils {

  /**
   * A channel name is this prefix, the API name and the method, e.g.
   * dev.flutter.pigeon.sketches.DrawingHostApi.undo; the Dart side must use the same strings or
   * its messages reach no handler here.
   */
  private static final String CHANNEL_PREFIX = "dev.flutter.pigeon.sketches.";

  /**
   * The error reply is [exception.toString(), simple class name, stack trace]; an IOException, for
   * example, gives its toString, then "IOException", then the trace.
   */
  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    return new ArrayList<>(
        Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
            Log.getStackTraceString(exception)));
  }

  /**
   * Brush values exchanged with Dart; every field is nullable and a null travels as null.
   */
  public static final class BrushSettings {
    private @Nullable Double alpha;
    private @Nullable Double opacity;
    private @Nullable Double width;
    private @Nullable Double brushSize;
    private @Nullable Long blendMode;
    private @Nullable Boolean dried;

    public void setAlpha(@Nullable Double setterArg) { this.alpha = setterArg; }

    public void setOpacity(@Nullable Double setterArg) { this.opacity = setterArg; }

    public void setWidth(@Nullable Double setterArg) { this.width = setterArg; }

    public void setBrushSize(@Nullable Double setterArg) { this.brushSize = setterArg; }

    public void setBlendMode(@Nullable Long setterArg) { this.blendMode = setterArg; }

    public void setDried(@Nullable Boolean setterArg) { this.dried = setterArg; }

    /**
     * This field order is the wire order that fromList reads back by index: alpha, opacity, width,
     * brushSize, blendMode, dried.
     */
    @NonNull
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(alpha, opacity, width, brushSize, blendMode, dried));
    }

    /**
     * Reads by position, so a list of fewer than six items throws, and a value of the wrong type
     * at any slot throws ClassCastException; blendMode goes through toLong because Dart may send
     * it as an Integer.
     */
    static @NonNull BrushSettings fromList(@NonNull ArrayList<Object> list) {
      BrushSettings settings = new BrushSettings();
      settings.setAlpha((Double) list.get(0));
      settings.setOpacity((Double) list.get(1));
      settings.setWidth((Double) list.get(2));
      settings.setBrushSize((Double) list.get(3));
      settings.setBlendMode(toLong(list.get(4)));
      settings.setDried((Boolean) list.get(5));
      return settings;
    }
  }

  /**
   * Layer state mirrored with Dart; every field is nullable.
   */
  public static final class Layer {
    private @Nullable Long compositingMode;
    private @Nullable Boolean hidden;
    private @Nullable Double opacity;
    private @Nullable Boolean selected;
    private @Nullable Boolean alphaLock;

    public @Nullable Long getCompositingMode() { return compositingMode; }

    public void setCompositingMode(@Nullable Long setterArg) { this.compositingMode = setterArg; }

    public @Nullable Boolean getHidden() { return hidden; }

    public void setHidden(@Nullable Boolean setterArg) { this.hidden = setterArg; }

    public @Nullable Double getOpacity() { return opacity; }

    public void setOpacity(@Nullable Double setterArg) { this.opacity = setterArg; }

    public @Nullable Boolean getSelected() { return selected; }

    public void setSelected(@Nullable Boolean setterArg) { this.selected = setterArg; }

    public @Nullable Boolean getAlphaLock() { return alphaLock; }

    public void setAlphaLock(@Nullable Boolean setterArg) { this.alphaLock = setterArg; }

    /**
     * This wire order, compositingMode, hidden, opacity, selected, alphaLock, is what fromList
     * reads back by index.
     */
    @NonNull
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(compositingMode, hidden, opacity, selected, alphaLock));
    }

    /**
     * For example, [2, false, 0.5, true, false] gives compositingMode 2L (from Integer 2), hidden
     * false, opacity 0.5, selected true and alphaLock false.
     */
    static @NonNull Layer fromList(@NonNull ArrayList<Object> list) {
      Layer layer = new Layer();
      layer.setCompositingMode(toLong(list.get(0)));
      layer.setHidden((Boolean) list.get(1));
      layer.setOpacity((Double) list.get(2));
      layer.setSelected((Boolean) list.get(3));
      layer.setAlphaLock((Boolean) list.get(4));
      return layer;
    }
  }

  /** Dart ints arrive as Integer when they fit in 32 bits, else as Long. */
  private static @Nullable Long toLong(@Nullable Object value) {
    // Null stays null and any Number is widened, e.g. Integer 7 becomes 7L; a non-numeric value
    // throws ClassCastException.
    return value == null ? null : ((Number) value).longValue();
  }

  /**
   * Extends the standard codec with two custom type bytes; every other value falls through to
   * StandardMessageCodec unchanged.
   */
  private static class PigeonCodec extends StandardMessageCodec {
    /**
     * One shared instance, used by every host channel and every Flutter channel in this class.
     */
    public static final PigeonCodec INSTANCE = new PigeonCodec();

    private PigeonCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // These tags must match the ones writeValue emits; the payload after a tag is the field
      // list, decoded by the standard codec and then rebuilt by fromList.
      switch (type) {
        case (byte) 129:
          return BrushSettings.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 130:
          return Layer.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // A custom value is written as its tag byte followed by its toList(), passed back through
      // writeValue, so nested numbers and booleans use the standard encodings; a List<Layer> gets
      // tag 130 on each item.
      if (value instanceof BrushSettings) {
        stream.write(129);
        writeValue(stream, ((BrushSettings) value).toList());
      } else if (value instanceof Layer) {
        stream.write(130);
        writeValue(stream, ((Layer) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Asynchronous handling of a host call: the result is handed to success. */
  public interface ResultCallback<T> {
    void success(T result);
  }

  /** One host method: reads its arguments and answers through reply. */
  private interface HostCall {
    /**
     * Synchronous methods call reply before returning; asynchronous ones pass reply on to the api,
     * which calls it later.
     */
    void run(@NonNull ArrayList<Object> args, ResultCallback<Object> reply) throws Exception;
  }

  /**
   * Binds one host method to its channel; with a null call, the channel's handler is removed
   * instead.
   */
  private static void setUpHandler(
      @NonNull BinaryMessenger binaryMessenger, @NonNull String method, @Nullable HostCall call) {
    BasicMessageChannel<Object> channel =
        new BasicMessageChannel<>(
            binaryMessenger, CHANNEL_PREFIX + "DrawingHostApi." + method, PigeonCodec.INSTANCE);
    if (call == null) {
      channel.setMessageHandler(null);
      return;
    }
    channel.setMessageHandler(
        (message, reply) -> {
          // A null message becomes an empty list, so a method that reads an argument from it
          // throws, and that error is sent back as the error reply.
          ArrayList<Object> args = message == null ? new ArrayList<>() : (ArrayList<Object>) message;
          try {
            // Any result, null included, goes back as a one-item list, e.g. true from onPan
            // replies [true] and a void method replies [null].
            call.run(args, result -> reply.reply(new ArrayList<>(Arrays.asList(result))));
          } catch (Throwable exception) {
            reply.reply(wrapError(exception));
          }
        });
  }

  /** Calls from Dart, answered by the drawing platform view. */
  public interface DrawingHostApi {

    /**
     * A void synchronous method: the handler replies [null] once it returns.
     */
    void onTap(@NonNull Double x, @NonNull Double y);

    /**
     * Arguments arrive in this order; size is converted through toLong, and every other argument
     * is cast directly.
     */
    @NonNull
    Boolean onPan(@NonNull String tool, @NonNull Double startX, @NonNull Double startY,
        @NonNull Boolean hasBrush, @NonNull Double pressure, @NonNull Double color,
        @NonNull Long size, @NonNull Double opacity, @NonNull Boolean isTablet,
        @NonNull Boolean isReleased);

    void setColor(@NonNull Long color);

    void setBrushOpacity(@NonNull Double opacity);

    void setBrushComposing(@NonNull Long mode);

    /**
     * The returned Double is sent straight back as the reply.
     */
    @NonNull
    Double setBrushSize(@NonNull Double size, @NonNull Boolean modifier);

    /**
     * As with every method that takes a ResultCallback, Dart gets its reply only when the
     * implementation calls success, so Dart's call stays pending until then.
     */
    void loadPreset(@NonNull String preset, ResultCallback<BrushSettings> result);

    void getColor(@NonNull Double x, @NonNull Double y, ResultCallback<Long> result);

    void setPreviewMode(@NonNull Boolean preview);

    /**
     * A Void callback still replies: success(null) sends [null].
     */
    void undo(ResultCallback<Void> result);

    void redo(ResultCallback<Void> result);

    void startUndoGroup(ResultCallback<Void> result);

    void finishUndoGroup(ResultCallback<Void> result);

    void refreshCanvas(ResultCallback<Void> result);

    void clearHistory();

    void createLayer(@NonNull Long location, @NonNull Boolean stack, @NonNull Long width,
        @NonNull Long height, ResultCallback<Void> result);

    void removeLayer(@NonNull Long location, ResultCallback<Void> result);

    void deleteLayer(@NonNull Long location, ResultCallback<Void> result);

    /**
     * settings arrives already decoded as a Layer, because PigeonCodec rebuilds tag-130 values
     * before the handler runs.
     */
    void configureLayer(@NonNull Long location, @NonNull Layer settings,
        ResultCallback<Void> result);

    void eraseLayer(@NonNull Long location, @NonNull Boolean stack,
        ResultCallback<Void> result);

    void flipLayer(@NonNull Long location, @NonNull Boolean horizontally,
        ResultCallback<Void> result);

    @NonNull
    Long layerIndexOf(@NonNull Long location);

    /**
     * PigeonCodec encodes each Layer in the result list with its own tag.
     */
    void getLayers(ResultCallback<List<Layer>> result);

    /**
     * data arrives as byte[], the standard codec's form for a Dart Uint8List.
     */
    void loadImageLayer(@NonNull Long location, @NonNull byte[] data,
        ResultCallback<Void> result);

    void loadLayer(@NonNull Long location, @NonNull byte[] data,
        ResultCallback<Void> result);

    void saveLayer(@NonNull Long location, @NonNull Long width, @NonNull Long height,
        ResultCallback<byte[]> result);

    void savePreview(@NonNull Long width, @NonNull Long height, @NonNull Boolean wet,
        @NonNull Boolean checker, ResultCallback<byte[]> result);

    void setPaper(@NonNull String type, @NonNull Long color, @NonNull String grainType,
        @NonNull String grainColor, ResultCallback<Void> result);

    void cropCanvas(@NonNull Long width, @NonNull Long height, ResultCallback<Void> result);

    void resizeCanvas(@NonNull Long width, @NonNull Long height,
        ResultCallback<Void> result);

    @NonNull
    Boolean hasClipboard();

    /**
     * A null return is sent as [null]; an IOException thrown here becomes the error reply.
     */
    @Nullable
    byte[] getClipboardData() throws java.io.IOException;

    @NonNull
    Long initializeWindowsView(@NonNull Long layer, @NonNull Long position);

    /** The codec used by DrawingHostApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return PigeonCodec.INSTANCE;
    }

    /** Sets api as the handler of every host method on binaryMessenger; null removes the handlers. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable DrawingHostApi api) {
      // With a null api, every method's handler is cleared, so a later call can remove what an
      // earlier call registered.
      boolean off = api == null;
      // Each lambda reads a by argument position, a.get(0) being the first argument Dart passed.
      setUpHandler(binaryMessenger, "onTap", off ? null : (a, r) -> {
        api.onTap((Double) a.get(0), (Double) a.get(1));
        r.success(null);
      });
      setUpHandler(binaryMessenger, "onPan", off ? null : (a, r) -> r.success(
          api.onPan((String) a.get(0), (Double) a.get(1), (Double) a.get(2), (Boolean) a.get(3),
              (Double) a.get(4), (Double) a.get(5), toLong(a.get(6)), (Double) a.get(7),
              (Boolean) a.get(8), (Boolean) a.get(9))));
      setUpHandler(binaryMessenger, "setColor", off ? null : (a, r) -> {
        api.setColor(toLong(a.get(0)));
        r.success(null);
      });
      setUpHandler(binaryMessenger, "setBrushOpacity", off ? null : (a, r) -> {
        api.setBrushOpacity((Double) a.get(0));
        r.success(null);
      });
      setUpHandler(binaryMessenger, "setBrushComposing", off ? null : (a, r) -> {
        api.setBrushComposing(toLong(a.get(0)));
        r.success(null);
      });
      setUpHandler(binaryMessenger, "setBrushSize", off ? null : (a, r) ->
          r.success(api.setBrushSize((Double) a.get(0), (Boolean) a.get(1))));
      setUpHandler(binaryMessenger, "loadPreset", off ? null : (a, r) ->
          api.loadPreset((String) a.get(0), r::success));
      setUpHandler(binaryMessenger, "getColor", off ? null : (a, r) ->
          api.getColor((Double) a.get(0), (Double) a.get(1), r::success));
      setUpHandler(binaryMessenger, "setPreviewMode", off ? null : (a, r) -> {
        api.setPreviewMode((Boolean) a.get(0));
        r.success(null);
      });
      setUpHandler(binaryMessenger, "undo", off ? null : (a, r) -> api.undo(r::success));
      setUpHandler(binaryMessenger, "redo", off ? null : (a, r) -> api.redo(r::success));
      setUpHandler(binaryMessenger, "startUndoGroup", off ? null : (a, r) ->
          api.startUndoGroup(r::success));
      setUpHandler(binaryMessenger, "finishUndoGroup", off ? null : (a, r) ->
          api.finishUndoGroup(r::success));
      setUpHandler(binaryMessenger, "refreshCanvas", off ? null : (a, r) ->
          api.refreshCanvas(r::success));
      setUpHandler(binaryMessenger, "clearHistory", off ? null : (a, r) -> {
        api.clearHistory();
        r.success(null);
      });
      setUpHandler(binaryMessenger, "createLayer", off ? null : (a, r) -> api.createLayer(
          toLong(a.get(0)), (Boolean) a.get(1), toLong(a.get(2)), toLong(a.get(3)), r::success));
      setUpHandler(binaryMessenger, "removeLayer", off ? null : (a, r) ->
          api.removeLayer(toLong(a.get(0)), r::success));
      setUpHandler(binaryMessenger, "deleteLayer", off ? null : (a, r) ->
          api.deleteLayer(toLong(a.get(0)), r::success));
      setUpHandler(binaryMessenger, "configureLayer", off ? null : (a, r) ->
          api.configureLayer(toLong(a.get(0)), (Layer) a.get(1), r::success));
      setUpHandler(binaryMessenger, "eraseLayer", off ? null : (a, r) ->
          api.eraseLayer(toLong(a.get(0)), (Boolean) a.get(1), r::success));
      setUpHandler(binaryMessenger, "flipLayer", off ? null : (a, r) ->
          api.flipLayer(toLong(a.get(0)), (Boolean) a.get(1), r::success));
      setUpHandler(binaryMessenger, "layerIndexOf", off ? null : (a, r) ->
          r.success(api.layerIndexOf(toLong(a.get(0)))));
      setUpHandler(binaryMessenger, "getLayers", off ? null : (a, r) -> api.getLayers(r::success));
      setUpHandler(binaryMessenger, "loadImageLayer", off ? null : (a, r) ->
          api.loadImageLayer(toLong(a.get(0)), (byte[]) a.get(1), r::success));
      setUpHandler(binaryMessenger, "loadLayer", off ? null : (a, r) ->
          api.loadLayer(toLong(a.get(0)), (byte[]) a.get(1), r::success));
      setUpHandler(binaryMessenger, "saveLayer", off ? null : (a, r) -> api.saveLayer(
          toLong(a.get(0)), toLong(a.get(1)), toLong(a.get(2)), r::success));
      setUpHandler(binaryMessenger, "savePreview", off ? null : (a, r) -> api.savePreview(
          toLong(a.get(0)), toLong(a.get(1)), (Boolean) a.get(2), (Boolean) a.get(3), r::success));
      setUpHandler(binaryMessenger, "setPaper", off ? null : (a, r) -> api.setPaper(
          (String) a.get(0), toLong(a.get(1)), (String) a.get(2), (String) a.get(3), r::success));
      setUpHandler(binaryMessenger, "cropCanvas", off ? null : (a, r) ->
          api.cropCanvas(toLong(a.get(0)), toLong(a.get(1)), r::success));
      setUpHandler(binaryMessenger, "resizeCanvas", off ? null : (a, r) ->
          api.resizeCanvas(toLong(a.get(0)), toLong(a.get(1)), r::success));
      setUpHandler(binaryMessenger, "hasClipboard", off ? null : (a, r) ->
          r.success(api.hasClipboard()));
      setUpHandler(binaryMessenger, "getClipboardData", off ? null : (a, r) ->
          r.success(api.getClipboardData()));
      setUpHandler(binaryMessenger, "initializeWindowsView", off ? null : (a, r) ->
          r.success(api.initializeWindowsView(toLong(a.get(0)), toLong(a.get(1)))));
    }
  }

  /** Calls to Dart; each callback runs when Dart has answered. */
  public static class DrawingFlutterApi {
    /**
     * The messenger on which a new channel is opened for each outgoing call.
     */
    private final @NonNull BinaryMessenger binaryMessenger;

    public DrawingFlutterApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    /** Receives Dart's (empty) answer. */
    public interface Reply<T> {
      void reply(T reply);
    }

    /**
     * Opens a fresh channel for the method and sends args as an ArrayList, or null when the method
     * takes no arguments.
     */
    private void send(@NonNull String method, @Nullable List<Object> args,
        @NonNull Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger,
              CHANNEL_PREFIX + "DrawingFlutterApi." + method, PigeonCodec.INSTANCE);
      // Dart's reply value is not read; the callback receives null once the reply comes back.
      channel.send(args == null ? null : new ArrayList<>(args), channelReply -> callback.reply(null));
    }

    public void sendEvent(@NonNull String eventArg, @NonNull Reply<Void> callback) {
      send("sendEvent", Arrays.<Object>asList(eventArg), callback);
    }

    public void sendDry(@NonNull Boolean dryArg, @NonNull Reply<Void> callback) {
      send("sendDry", Arrays.<Object>asList(dryArg), callback);
    }

    public void sendStackUpdate(@NonNull Boolean canUndoArg, @NonNull Boolean canRedoArg,
        @NonNull Reply<Void> callback) {
      send("sendStackUpdate", Arrays.<Object>asList(canUndoArg, canRedoArg), callback);
    }

    /**
     * layersArg travels as a single argument, a list whose Layers the codec tags one by one.
     */
    public void sendLayersUpdate(@NonNull List<Layer> layersArg, @NonNull Reply<Void> callback) {
      send("sendLayersUpdate", Arrays.<Object>asList(layersArg), callback);
    }

    /**
     * sendStart and sendStop take no arguments, so their message itself is null.
     */
    public void sendStart(@NonNull Reply<Void> callback) {
      send("sendStart", null, callback);
    }

    public void sendStop(@NonNull Reply<Void> callback) {
      send("sendStop", null, callback);
    }
  }
}
