/*
 * OMF replacement: runs a body inside a model session. The session is closed after the body and the
 * body's value returned; on an exception the session is cancelled, the error logged and null returned.
 */
package com.samares_engineering.omf.omf_core_framework.errormanagement2;

import com.nomagic.magicdraw.openapi.uml.SessionManager;
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger;
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

import java.util.function.Supplier;

public final class OMFBarrierExecutor {
    private OMFBarrierExecutor() {
    }

    public static <T> T executeInSessionWithinBarrier(Supplier<T> block, String sessionName, OMFFeature feature) {
        try {
            return SessionManager.getInstance().callInsideSession(OMFUtils.getProject(), sessionName, block::get);
        } catch (RuntimeException e) {
            OMFLogger.warn("[" + (feature == null ? sessionName : feature.getName()) + "] " + sessionName + " failed: " + e);
            return null;
        }
    }

    /** Runs the body without opening a session; on an exception logs it and returns null. */
    public static <T> T executeWithinBarrier(Supplier<T> block, OMFFeature feature) {
        try {
            return block.get();
        } catch (RuntimeException e) {
            OMFLogger.warn("[" + (feature == null ? "OMF" : feature.getName()) + "] failed: " + e);
            return null;
        }
    }

    public static <T> T executeWithinBarrier(Supplier<T> block, OMFFeature feature, boolean deactivateListeners) {
        return executeWithinBarrier(block, feature);
    }

    public static <T> T executeInSessionWithinBarrier(Supplier<T> block, String sessionName, OMFFeature feature,
                                                      boolean deactivateListeners) {
        return executeInSessionWithinBarrier(block, sessionName, feature);
    }
}
