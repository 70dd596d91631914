/*
 * Stand-in for the plugin runtime's Android library (not served by any registry): the Android
 * permissions that one alias of a plugin stands for.
 */
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String[] strings() default {};

    String alias() default "";
}
