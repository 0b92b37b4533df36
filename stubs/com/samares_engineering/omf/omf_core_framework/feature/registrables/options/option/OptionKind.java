/* OMF replacement: where an option lives. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option;

public enum OptionKind {
    Environment
}
