/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): the base of
 * every plugin. It asks the system for an alias's permissions and starts activities for a result,
 * then calls the plugin's method of the given name with the waiting call.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import androidx.activity.result.ActivityResult;
import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Plugin {
    private static final AtomicInteger codes = new AtomicInteger(4000);

    private final Activity host;
    private final Map<Integer, Object[]> waiting = new ConcurrentHashMap<>();
    private final Set<String> asked = new HashSet<>();

    public Plugin(Activity activity) {
        this.host = activity;
    }

    public void load(WebView webView) {
    }

    public PermissionState getPermissionState(String alias) {
        for (String name : permissions(alias)) {
            if (host.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return asked.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, Invoke invoke, String callback) {
        int code = codes.getAndIncrement();
        waiting.put(code, new Object[] {invoke, callback, alias});
        host.requestPermissions(permissions(alias), code);
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callback) {
        int code = codes.getAndIncrement();
        waiting.put(code, new Object[] {invoke, callback, null});
        host.startActivityForResult(intent, code);
    }

    /** Hands a permission answer to the waiting call's callback; false when the code is not ours. */
    boolean permissionsAnswered(int code) {
        Object[] call = waiting.remove(code);
        if (call == null) return false;
        asked.add((String) call[2]);
        callBack(call, null);
        return true;
    }

    /** Hands an activity result to the waiting call's callback; false when the code is not ours. */
    boolean activityAnswered(int code, int resultCode, Intent data) {
        Object[] call = waiting.remove(code);
        if (call == null) return false;
        callBack(call, new ActivityResult(resultCode, data));
        return true;
    }

    private void callBack(Object[] call, ActivityResult result) {
        Invoke invoke = (Invoke) call[0];
        try {
            Method method = result == null
                    ? getClass().getDeclaredMethod((String) call[1], Invoke.class)
                    : getClass().getDeclaredMethod((String) call[1], Invoke.class, ActivityResult.class);
            method.setAccessible(true);
            if (result == null) method.invoke(this, invoke);
            else method.invoke(this, invoke, result);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            invoke.reject("No callback " + call[1] + ": " + e);
        }
    }

    private String[] permissions(String alias) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        if (plugin != null) {
            for (Permission permission : plugin.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }
}
