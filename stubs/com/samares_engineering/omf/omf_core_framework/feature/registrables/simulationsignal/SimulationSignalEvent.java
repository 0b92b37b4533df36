/* OMF replacement: a signal seen during a simulation run, with its source element, run id and context. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.Optional;

public class SimulationSignalEvent {
    private final String signalName;
    private final Element sourceElement;
    private final Object target;
    private final String executionId;
    private final String contextDescription;

    public SimulationSignalEvent(String signalName, Element sourceElement, Object target, String executionId,
                                 String contextDescription) {
        this.signalName = signalName;
        this.sourceElement = sourceElement;
        this.target = target;
        this.executionId = executionId;
        this.contextDescription = contextDescription;
    }

    public String getSignalName() {
        return signalName;
    }

    public Element getSourceElement() {
        return sourceElement;
    }

    /** Empty when the run gave no id. */
    public Optional<String> getExecutionId() {
        return Optional.ofNullable(executionId).filter(id -> !id.isEmpty());
    }

    public Optional<String> getContextDescription() {
        return Optional.ofNullable(contextDescription);
    }
}
