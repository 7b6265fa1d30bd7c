// Plain stand-in of the Cube card engine (a renderer that can't be had here): marks a module method that card scripts may call.
package com.antfin.cube.platform.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsMethod {
}
