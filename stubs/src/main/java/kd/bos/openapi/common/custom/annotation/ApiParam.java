/*
 * Stand-in for the platform's open-API ApiParam annotation: describes a field of an open-API model
 * (its description, whether it is required, an example value), readable at run time.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ApiParam {

    String value() default "";

    boolean required() default false;

    String example() default "";
}
