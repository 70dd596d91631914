/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): the state of
 * a permission alias, as Plugin.getPermissionState answers it.
 */
package app.tauri;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
