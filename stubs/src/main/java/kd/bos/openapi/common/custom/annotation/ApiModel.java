/*
 * Stand-in for the platform's open-API ApiModel annotation: marks a class as a request or response
 * model of an open API. It carries no values; the open-API layer is the host and is not here.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiModel {
}
