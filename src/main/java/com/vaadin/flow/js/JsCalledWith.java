package com.vaadin.flow.js;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify the method of a JS element that is called, when the given method of
 * the Java counterpart is invoked.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface JsCalledWith {
    // Named value so it can be written without a key, as one name or an array of names.
    String[] value();
}
