/* OMF replacement: a hook run once the host has started. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.magicdraw;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;

public abstract class AOnMagicDrawStartHook implements Hook {
    public abstract void onMagicDrawStart();
}
