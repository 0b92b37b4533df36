/* OMF replacement: a feature could not be registered. */
package com.samares_engineering.omf.omf_core_framework.errors.exceptions.core;

public class FeatureRegisteringException extends RuntimeException {
    public FeatureRegisteringException(String message) {
        super(message);
    }
}
