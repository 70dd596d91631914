/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): a channel that
 * the page handed over by its id; what a plugin sends into it is kept, in order, for the page.
 */
package app.tauri.plugin;

import java.util.List;

public class Channel {
    private final long id;
    private final List<String> messages;

    Channel(long id, List<String> messages) {
        this.id = id;
        this.messages = messages;
    }

    public long getId() {
        return id;
    }

    public void send(JSObject data) {
        synchronized (messages) {
            messages.add(id + " " + data);
        }
    }
}
