// Stand-in for the Flutter engine's MethodChannel. A call travels as the method name and its arguments in the
// standard codec; the reply is 0 and the result, or 1 and code, message and details; no reply is notImplemented.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MethodChannel {
    private static final Codec CODEC = new Codec();
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, CODEC.encode(method, arguments), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            // An exception while decoding this reply or inside the callback reaches the messenger
            // here, where Flutter's MethodChannel catches and logs it.
            reply.order(ByteOrder.LITTLE_ENDIAN);
            if (reply.get() == 0) {
                callback.success(CODEC.read(reply));
            } else {
                callback.error((String) CODEC.read(reply), (String) CODEC.read(reply), CODEC.read(reply));
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            message.order(ByteOrder.LITTLE_ENDIAN);
            MethodCall call = new MethodCall((String) CODEC.read(message), CODEC.read(message));
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(CODEC.envelope(0, value));
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply.reply(CODEC.envelope(1, code, message, details));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Flutter's MethodChannel also logs the exception and adds its stack trace as a
                // fourth error value; this stub sends only code, message and null details.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private static final class Codec extends StandardMessageCodec {
        ByteBuffer encode(String method, Object arguments) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeValue(stream, method);
            writeValue(stream, arguments);
            return toBuffer(stream);
        }

        ByteBuffer envelope(int kind, Object... values) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(kind);
            for (Object value : values) {
                writeValue(stream, value);
            }
            return toBuffer(stream);
        }

        Object read(ByteBuffer buffer) {
            return readValue(buffer);
        }

        private static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.toByteArray());
            return buffer;
        }
    }
}
