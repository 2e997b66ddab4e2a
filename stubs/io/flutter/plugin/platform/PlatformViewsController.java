// Stand-in for the Flutter engine's PlatformViewsController. It holds the registry and answers Dart's
// "flutter/platform_views" channel: "create" ({id, viewType, params: bytes in the factory's codec}) makes the view
// with the registered factory, "dispose" ({id}) disposes it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (type, factory) -> {
        if (factories.containsKey(type)) {
            return false;
        }
        factories.put(type, factory);
        return true;
    };
    private Context context;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        this.context = context;
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            int id = call.<Integer>argument("id");
            if (call.method.equals("create")) {
                PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
                if (factory == null || views.containsKey(id)) {
                    result.error("error", "Cannot create platform view " + id, null);
                    return;
                }
                byte[] params = call.argument("params");
                Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
                views.put(id, factory.create(this.context, id, args));
                result.success(id);
            } else if (call.method.equals("dispose")) {
                PlatformView view = views.remove(id);
                if (view != null) {
                    view.dispose();
                }
                result.success(null);
            } else {
                // Flutter's controller also answers calls such as resize, touch, setDirection and
                // clearFocus on this channel; this stub gives them, like any other method,
                // notImplemented.
                result.notImplemented();
            }
        });
    }

    public View getPlatformViewById(int id) {
        PlatformView view = views.get(id);
        return view == null ? null : view.getView();
    }
}
