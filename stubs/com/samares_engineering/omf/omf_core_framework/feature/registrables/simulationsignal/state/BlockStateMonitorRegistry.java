/* OMF replacement: one state monitor per block. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlockStateMonitorRegistry {
    private static final BlockStateMonitorRegistry INSTANCE = new BlockStateMonitorRegistry();
    private final Map<Element, BlockStateMonitor> monitors = new LinkedHashMap<>();

    public static BlockStateMonitorRegistry getInstance() {
        return INSTANCE;
    }

    /** The block's monitor, made on first use. */
    public synchronized BlockStateMonitor register(Element block) {
        return monitors.computeIfAbsent(block, BlockStateMonitor::new);
    }

    public synchronized void clearAll() {
        monitors.clear();
    }
}
