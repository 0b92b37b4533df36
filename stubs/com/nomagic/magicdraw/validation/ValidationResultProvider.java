/* Host stand-in: the validation results shown for a project: the results of the latest run of each suite. */
package com.nomagic.magicdraw.validation;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ValidationResultProvider {
    private static final Map<Project, ValidationResultProvider> PROVIDERS = new WeakHashMap<>();
    private final Map<Package, List<ValidationResult>> bySuite = new LinkedHashMap<>();

    public static synchronized ValidationResultProvider getInstance(Project project) {
        return PROVIDERS.computeIfAbsent(project, p -> new ValidationResultProvider());
    }

    synchronized void keep(Package suite, List<ValidationResult> results) {
        bySuite.put(suite, new ArrayList<>(results));
    }

    public synchronized List<ValidationResult> getActiveValidationResults() {
        List<ValidationResult> all = new ArrayList<>();
        bySuite.values().forEach(all::addAll);
        return all;
    }
}
