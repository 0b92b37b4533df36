/*
 * Entry point the OMF framework calls into. Loading the class first forces the English locale. The
 * init overrides then supply the feature list, the browser, diagram and main-menu configurators,
 * the environment and project option groups, the project listener and the listener manager. The
 * feature list is fixed, except that FeatureCopyID is added only in debug mode. close stops
 * PastureSentinelFeature and RelayBridge before delegating to the parent's close.
 */
package com.dralelia.mbseShepherd;

import com.dralelia.mbseShepherd.features.alhsignal.AlhSignalFeature;
import com.dralelia.mbseShepherd.features.assembly.AssemblyFeature;
import com.dralelia.mbseShepherd.features.cascadedelete.CascadeDeleteFeature;
import com.dralelia.mbseShepherd.features.exercise.ExerciseFeature;
import com.dralelia.mbseShepherd.features.layerstereotypes.LayerStereotypesFeature;
import com.dralelia.mbseShepherd.features.logicalorganizer.LogicalOrganizerFeature;
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionFeature;
import com.dralelia.mbseShepherd.features.pasturesentinel.PastureSentinelFeature;
import com.dralelia.mbseShepherd.features.perspective.ShepherdPerspectiveFeature;
import com.dralelia.mbseShepherd.features.porttypelabel.PortTypeLabelFeature;
import com.dralelia.mbseShepherd.features.signalflow.SignalFlowFeature;
import com.dralelia.mbseShepherd.features.signalports.LogicalComponentConsistency;
import com.dralelia.mbseShepherd.features.simulationoptions.SimulationOptionsFeature;
import com.dralelia.mbseShepherd.features.stmoverview.StmOverviewFeature;
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.feature.bridge.BridgeFeature;
import com.samares_engineering.omf.omf_core_framework.feature.bridge.RelayBridge;
import com.samares_engineering.omf.omf_core_framework.feature.focusguard.FocusGuardFeature;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFBrowserConfigurator;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFDiagramConfigurator;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFMainMenuConfigurator;
import com.samares_engineering.omf.omf_core_framework.listeners.IListenerManager;
import com.samares_engineering.omf.omf_core_framework.listeners.ListenerManager;
import com.samares_engineering.omf.omf_core_framework.listeners.listeners.ProjectListener;
import com.samares_engineering.omf.omf_core_framework.plugin.AOMFPlugin;
import com.samares_engineering.omf.omf_core_framework.ui.environmentoptions.OMFPropertyOptionsGroup;
import com.samares_engineering.omf.omf_core_framework.ui.projectoptions.FeatureProjectOptionsConfigurator;
import com.samares_engineering.omf.omf_public_features.clonefeature.CloneElementFeature;
import com.samares_engineering.omf.omf_public_features.display.EnhancedDisplayFeature;
import com.samares_engineering.omf.omf_public_features.generateProfileClassWrapper.ProfileWrapperMcpFeature;
import com.samares_engineering.omf.omf_public_features.mergefeature.MergeElementFeature;
import com.samares_engineering.omf.omf_public_features.quickCopyID.FeatureCopyID;
import com.samares_engineering.omf.omf_public_features.reverseitemflow.ReverseItemFlowFeature;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin mbseShepherd — enregistre les features et gère le cycle de vie OMF.
 *
 * <p>Assemble toutes les {@link com.samares_engineering.omf.omf_core_framework.feature.OMFFeature}
 * en s'appuyant sur les configurateurs fournis par le framework.</p>
 */
public class MbseShepherdPlugin extends AOMFPlugin {

    /**
     * Force la locale anglaise dès le chargement de la classe, avant toute initialisation de features.
     */
    static {
        // Runs once when the class is loaded, before any instance exists, so the locale is already
        // set when initFeatures constructs the features.
        EnglishLocale.apply();
    }

    /**
     * Debug mode holds when OMF_DEBUG is exactly 1, or when any JVM startup argument contains
     * jdwp, for example -agentlib:jdwp=transport=dt_socket,server=y. Nothing is cached, so the
     * argument list is scanned again on every call.
     */
    static boolean isDebugMode() {
        if ("1".equals(System.getenv("OMF_DEBUG"))) {
            return true;
        }

        // Mode debug détecté via la présence de l'agent JDWP dans les arguments de la JVM
        return ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .anyMatch(arg -> arg.contains("jdwp"));
    }

    @Override
    public List<OMFFeature> initFeatures() {
        // List.of returns an immutable list, so it is copied into an ArrayList; without the copy,
        // the debug-mode add below would throw UnsupportedOperationException. Every call builds
        // new feature instances.
        List<OMFFeature> features = new ArrayList<>(List.of(
                new FocusGuardFeature(),
                new PastureSentinelFeature(),
                new BridgeFeature(),
                new EnhancedDisplayFeature(),
                new AlhSignalFeature(),
                new LogicalTransitionFeature(),
                new LogicalComponentConsistency(),
                new SignalFlowFeature(),
                new AssemblyFeature(),
                new ExerciseFeature(),
                new LayerStereotypesFeature(),
                new LogicalOrganizerFeature(),
                new StmOverviewFeature(),
                new PortTypeLabelFeature(),
                new CascadeDeleteFeature(),
                new CloneElementFeature(),
                new MergeElementFeature(),
                new ShepherdPerspectiveFeature(),
                new SimulationOptionsFeature(),
                new ReverseItemFlowFeature(),
                new ProfileWrapperMcpFeature()
                ));

        // FeatureCopyID is appended after all the other features, and only when isDebugMode
        // returns true.
        if (isDebugMode()) {
            features.add(new FeatureCopyID());
        }

        return features;
    }

    @Override
    public void onPluginInit() {
        // Logique supplémentaire à l'initialisation du plugin (optionnel)
    }

    /**
     * These three overrides each return a freshly constructed default configurator, with no
     * plugin-specific settings.
     */
    @Override
    public OMFBrowserConfigurator initFeatureRegisteringBrowserConfigurator() {
        return new OMFBrowserConfigurator();
    }

    @Override
    public OMFDiagramConfigurator initFeatureRegisteringDiagramConfigurator() {
        return new OMFDiagramConfigurator();
    }

    @Override
    public OMFMainMenuConfigurator initFeatureRegisteringMainMenuConfigurator() {
        return new OMFMainMenuConfigurator();
    }

    @Override
    public OMFPropertyOptionsGroup initFeatureRegisteringEnvironmentOptionGroup() {
        return new OMFPropertyOptionsGroup("mbse.shepherd.plugin", "mbseShepherdPlugin");
    }

    /**
     * Unlike the configurators above, this method and initListenerManager return instances
     * obtained through getInstance rather than newly constructed objects.
     */
    @Override
    public FeatureProjectOptionsConfigurator initFeatureRegisteringProjectOptionGroup() {
        return FeatureProjectOptionsConfigurator.getInstance();
    }

    @Override
    public ProjectListener initProjectListener() {
        return new ProjectListener(this);
    }

    @Override
    public IListenerManager initListenerManager() {
        return ListenerManager.getInstance();
    }

    /**
     * Each shutdown has its own try block, so an Exception from the first one does not skip the
     * second. Errors are not caught and would propagate before super.close(), whose boolean result
     * is returned unchanged.
     */
    @Override
    public boolean close() {
        // Un échec dans un shutdown ne doit pas empêcher l'appel à super.close().
        try {
            // The shutdown is a static call on the feature class, not a call on the instance
            // created in initFeatures.
            PastureSentinelFeature.shutdown();
        } catch (Exception ignored) {
        }
        try {
            // The bridge is reached through its static INSTANCE field, so this shutdown acts on
            // that single shared object.
            RelayBridge.INSTANCE.shutdown();
        } catch (Exception ignored) {
        }
        return super.close();
    }
}
