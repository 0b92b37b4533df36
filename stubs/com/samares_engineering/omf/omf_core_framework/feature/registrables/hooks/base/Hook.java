/* OMF replacement: a life-cycle hook of a feature. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base;

public interface Hook {
}
