// Stand-in for the bridge runtime, which cannot be had here: see README.
package com.getcapacitor;

/** One call from the web layer: its data, and the answer the plugin gives, which the caller reads. */
public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        return data.optString(key, defaultValue);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Stores the answer; Capacitor's PluginCall sends it to the web layer instead.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.error = message;
    }

    /** What resolve gave, or null while unanswered or rejected. */
    public JSObject getResult() {
        return result;
    }

    /** What reject gave, or null. */
    public String getError() {
        return error;
    }
}
