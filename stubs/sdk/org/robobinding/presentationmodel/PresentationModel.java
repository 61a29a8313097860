// Stand-in for the old RoboBinding API: marks a class whose getters a layout binds to.
package org.robobinding.presentationmodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binders here never checks for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PresentationModel {
}
