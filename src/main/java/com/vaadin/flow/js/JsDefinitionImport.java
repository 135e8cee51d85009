package com.vaadin.flow.js;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Imports names from a JavaScript module for the methods of the
 * {@link JsDefinition} it annotates.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(JsDefinitionImport.Container.class)
public @interface JsDefinitionImport {

    /**
     * The module to import from.
     *
     * @return the module specifier
     */
    String from();

    /**
     * The name to bind the default export of the module to.
     *
     * @return the name, empty for none
     */
    String defaultExport() default "";

    /**
     * The name to bind the namespace of the module to.
     *
     * @return the name, empty for none
     */
    String namespace() default "";

    /**
     * The names of the exports to import.
     *
     * @return the names
     */
    String[] exports() default {};

    /**
     * Holds the imports of an interface that has more than one.
     */
    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Container {

        /**
         * The imports.
         *
         * @return the imports
         */
        JsDefinitionImport[] value();
    }
}
