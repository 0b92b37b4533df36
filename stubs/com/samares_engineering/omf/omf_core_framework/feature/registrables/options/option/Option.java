/* OMF replacement: an option a feature declares; registering it puts it in its options group. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option;

public interface Option {
    void register();
}
