/*
 * Exposes a JS-callable method that recolors the system bars, passing the painting to
 * MainActivity.applyBars.
 */
package ru.daldelia.blade;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Даёт веб-части переключать окраску системных полос под тему (по умолчанию — тёмная).
@CapacitorPlugin(name = "AppBars")
public class AppBarsPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing key defaults to true, and a null result counts as false.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", true));
        // The window is changed on the UI thread, and the call resolves only after the bars are
        // painted.
        getActivity().runOnUiThread(() -> {
            MainActivity.applyBars(getActivity(), dark);
            call.resolve();
        });
    }
}
