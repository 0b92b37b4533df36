/* OMF replacement: the states a block's running object is in, as the simulation reports them. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class BlockStateMonitor {
    private final Element contextBlock;
    private final Set<State> currentStates = new LinkedHashSet<>();

    public BlockStateMonitor(Element contextBlock) {
        this.contextBlock = contextBlock;
    }

    public Element getContextBlock() {
        return contextBlock;
    }

    public synchronized Collection<State> getCurrentStates() {
        return new ArrayList<>(currentStates);
    }

    /** The state is entered: the states it replaces in its region (and the states inside them) are left. */
    public synchronized void setCurrentState(State state) {
        currentStates.removeIf(current -> {
            for (Element e = current; e != null; e = e.getOwner()) {
                if (e instanceof State s && s.getContainer() == state.getContainer()) return true;
            }
            return false;
        });
        currentStates.add(state);
    }
}
