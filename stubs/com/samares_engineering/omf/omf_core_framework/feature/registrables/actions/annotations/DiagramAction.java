/* OMF replacement: marks an action class (@DiagramAction). */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DiagramAction {
}
