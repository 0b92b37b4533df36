/* OMF replacement: one visit of an activity action during a simulation run, with its order. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.trace;

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action;

public class ActivityActionVisit {
    private final Action action;
    private final int index;

    public ActivityActionVisit(Action action, int index) {
        this.action = action;
        this.index = index;
    }

    public Action getAction() {
        return action;
    }

    public int getIndex() {
        return index;
    }
}
