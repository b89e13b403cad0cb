// Stand-in for the bridge runtime, which cannot be had here: see README.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A native plugin, bound to the activity that created it. */
public class Plugin {

    BridgeActivity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
    private PluginCall savedCall;
    private String savedCallback;

    public Context getContext() {
        return activity;
    }

    /**
     * Any permission not granted gives DENIED; Capacitor gives PROMPT for one the user has not yet
     * been asked.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer reaches callbackName with call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        savedCall = call;
        savedCallback = callbackName;
        activity.requestPermissions(permissions(alias), activity.requestCode(this));
    }

    void permissionAnswered() throws ReflectiveOperationException {
        Method callback = getClass().getDeclaredMethod(savedCallback, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, savedCall);
    }

    /** The web layer's addListener. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        // Takes a Java consumer; Capacitor's addListener is a plugin method taking the web layer's
        // call.
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Hands data to the event's listeners on the calling thread, which may be any thread. */
    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}
