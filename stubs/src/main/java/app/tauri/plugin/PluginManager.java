/*
 * Stand-in for the plugin runtime's core (not served by any registry): what the runtime and the
 * web page do. It loads the plugins an activity registers, runs a command by plugin and command
 * name with JSON arguments, hands activity results and permission answers on to the plugins, and
 * keeps what the plugins send into channels.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import app.tauri.annotation.Command;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();

    public PluginManager(Activity activity) {
        webView = new WebView(activity);
    }

    /** The view that shows the web page. */
    public WebView getWebView() {
        return webView;
    }

    public void register(String name, Plugin plugin) {
        plugins.put(name, plugin);
        plugin.load(webView);
    }

    /** Runs one command; the returned call holds its outcome once the command has answered. */
    public Invoke run(String plugin, String command, String json) throws JSONException {
        Invoke invoke = new Invoke(command, new JSONObject(json.isEmpty() ? "{}" : json), messages);
        Plugin target = plugins.get(plugin);
        if (target == null) {
            invoke.reject("No plugin " + plugin);
            return invoke;
        }
        try {
            Method method = target.getClass().getMethod(command, Invoke.class);
            if (!method.isAnnotationPresent(Command.class)) throw new NoSuchMethodException(command);
            method.invoke(target, invoke);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            invoke.reject("No command " + plugin + "." + command);
        }
        return invoke;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins.values()) {
            if (plugin.activityAnswered(requestCode, resultCode, data)) return;
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        for (Plugin plugin : plugins.values()) {
            if (plugin.permissionsAnswered(requestCode)) return;
        }
    }

    /** What the plugins sent into channels, each as "channelId json", oldest first. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
