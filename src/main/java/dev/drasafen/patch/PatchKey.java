/*
 * Declares a marker annotation with no elements, kept at runtime and allowed only on parameters.
 */
package dev.drasafen.patch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
public @interface PatchKey {}
