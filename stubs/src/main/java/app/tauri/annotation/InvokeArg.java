/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): marks
 * a class that Invoke.parseArgs fills from a call's JSON arguments.
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InvokeArg {
}
