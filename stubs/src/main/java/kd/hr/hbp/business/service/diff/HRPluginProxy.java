// Stand-in for the host platform: calls the extensions customers registered for an extension point (none here).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins;

    public HRPluginProxy(List<T> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
    }

    /** Calls the function on each registered extension; with none registered it is not called. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
