// Stand-in for the Flutter engine's DartExecutor. There is no Dart VM here: the messenger has two ends in this
// process, the platform's (getBinaryMessenger) and the Dart side's (getDartMessenger, used by tests and the example
// to play Dart). A message sent on a channel from one end reaches the handler set on that channel at the other end,
// and its reply comes back to the sender's callback.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final End platform = new End();
    private final End dart = new End();

    public DartExecutor() {
        platform.other = dart;
        dart.other = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    /** Copies what a sender wrote (up to its position, as the engine reads it) into a buffer to read from 0. */
    private static ByteBuffer received(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        int size = source.position() > 0 ? source.position() : source.limit();
        source.position(0).limit(size);
        ByteBuffer copy = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(source).flip();
        return copy;
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End other;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = other.handlers.get(channel);
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            handler.onMessage(received(message), reply -> {
                if (callback != null) {
                    callback.reply(received(reply));
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
