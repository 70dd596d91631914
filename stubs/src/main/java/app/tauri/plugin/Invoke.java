/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): one call of a
 * command, with its JSON arguments, and what the command resolved or rejected.
 */
package app.tauri.plugin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Invoke {
    private final String command;
    private final JSONObject args;
    private final List<String> messages;
    private volatile String outcome;

    Invoke(String command, JSONObject args, List<String> messages) {
        this.command = command;
        this.args = args;
        this.messages = messages;
    }

    /** Fills a new arguments object from the call's JSON; what the call leaves out keeps its default. */
    public <T> T parseArgs(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> make = type.getDeclaredConstructor();
            make.setAccessible(true);
            T made = make.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !args.has(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(made, value(field.getType(), args.get(field.getName())));
            }
            return made;
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new IllegalArgumentException(command + ": " + e, e);
        }
    }

    private Object value(Class<?> type, Object json) throws org.json.JSONException {
        if (json == JSONObject.NULL) return null;
        if (type == Channel.class) {
            String id = String.valueOf(json).replace("__CHANNEL__:", "");
            return new Channel(Long.parseLong(id), messages);
        }
        if (type == String.class) return String.valueOf(json);
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        if (type == long.class || type == Long.class) return ((Number) json).longValue();
        if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) json).floatValue();
        if (type == boolean.class || type == Boolean.class) return (Boolean) json;
        if (type.isArray()) {
            JSONArray list = (JSONArray) json;
            Object array = Array.newInstance(type.getComponentType(), list.length());
            for (int i = 0; i < list.length(); i++) {
                Array.set(array, i, value(type.getComponentType(), list.get(i)));
            }
            return array;
        }
        return json;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // Here the answer is only kept as text for getOutcome, whereas Tauri's Invoke sends it
        // back to the page.
        outcome = "resolved " + data;
    }

    public void reject(String message) {
        outcome = "rejected " + message;
    }

    /** "resolved {json}" or "rejected message"; null while the command has not answered. */
    public String getOutcome() {
        return outcome;
    }
}
