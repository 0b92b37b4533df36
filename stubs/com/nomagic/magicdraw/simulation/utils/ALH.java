/* Host stand-in: the action language helper of simulation runs (sending signals to running objects). */
package com.nomagic.magicdraw.simulation.utils;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.simulation.execution.RuntimeObject;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;

public final class ALH {
    private ALH() {
    }

    /** Sends the signal to a running object. */
    public static void sendSignal(Signal signal, Object target) {
        if (!(target instanceof RuntimeObject object)) throw new IllegalArgumentException("not a running object: " + target);
        object.getExecution().send(signal);
    }

    /** Sends the model's signal of this name to a running object. */
    public static void sendSignal(String signalName, Object target) {
        if (!(target instanceof RuntimeObject object)) throw new IllegalArgumentException("not a running object: " + target);
        Classifier block = object.getTypes().get(0);
        Signal signal = null;
        for (Element element : Project.getProject(block).allElements()) {
            if (element instanceof Signal s && signalName.equals(s.getName())) {
                signal = s;
                break;
            }
        }
        if (signal == null) throw new IllegalArgumentException("no signal " + signalName);
        object.getExecution().send(signal);
    }
}
