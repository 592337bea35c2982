/*
 * Runtime-visible field marker carrying a '>'-separated JSON path and a mandatory flag.
 */
package mobi.zennotix.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ITPJsonObjectAnnotation {

    String path();
    boolean notnull() default false;
}
