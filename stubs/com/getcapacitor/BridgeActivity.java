// Stand-in for the bridge runtime, which cannot be had here: see README.
// It shows no web view; the web layer's part is played by whoever calls callPluginMethod.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Creates the registered plugins and carries the web layer's calls to them. */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    /** Must be called before onCreate, which creates the plugins. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> pluginClass : pluginClasses) {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plugin known by this @CapacitorPlugin name, or null. */
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) return plugin;
        }
        return null;
    }

    /** The web layer's way in: runs a @PluginMethod of the named plugin with the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = getPlugin(pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Invokes at once on the calling thread, so the call is answered or still pending when
            // this returns; Capacitor's bridge runs plugin methods on its own plugin thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            call.reject("Not implemented: " + pluginName + "." + methodName);
        }
    }

    int requestCode(Plugin plugin) {
        return plugins.indexOf(plugin);
    }

    /** Hands the answer to the plugin that asked, which runs its @PermissionCallback. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            plugins.get(requestCode).permissionAnswered();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
