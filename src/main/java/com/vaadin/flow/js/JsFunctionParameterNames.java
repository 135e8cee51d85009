package com.vaadin.flow.js;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines parameter names for JavaScript binder snippets.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface JsFunctionParameterNames {

    /**
     * Defines the list of parameters, which values are defined in the order of
     * the method parameters or arguments to a client-side invoker.
     * 
     */
    String[] value();
}
