/*
 * Wraps a MagicDraw UML profile and gives typed access to its stereotypes and to the
 * isEncapsulated tag carried by two of them. getInstance and getInstanceByProject ask
 * ProfilesBridge for the profile object tied to an element or project, and create one through the
 * constructor reference when none exists. Each nested wrapper is built eagerly as a final field of
 * that profile object and keeps a back-reference to it. A wrapper resolves its Stereotype by name
 * only when asked. The is() and isInstance() checks pair an instanceof test on the UML metaclass
 * with the profile's isTypeOf, and the two generated methods report every wrapper and stereotype
 * to the ProfileImplementation base.
 */
package com.dralelia.mbseShepherd.profile;

import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.magicdraw.uml2.Profiles;
import com.nomagic.profiles.ProfileCache;
import com.nomagic.profiles.ProfileImplementation;
import com.nomagic.profiles.ProfilesBridge;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.ext.magicdraw.mdusecases.UseCase;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;
import com.nomagic.uml2.project.ElementProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.annotation.CheckForNull;

/**
 * Provides a Wrapper for the generated MBSE-Shepherd-Profile UML profile.
 */
public class MBSEShepherdProfile
extends ProfileImplementation
{
	/**
	 * Passed to ProfilesBridge.createProfile together with PROFILE_NAME whenever a new profile
	 * object has to be created for a context.
	 */
	public static final String PROFILE_URI = "";

	/**
	 * Name handed to createProfile; it identifies the profile in the model when the wrapper object
	 * is first created for a context.
	 */
	public static final String PROFILE_NAME = "MBSE-Shepherd-Profile";

	/**
	 * Get the single instance of this profile for the given MagicDraw project.
	 * If it does not exist the new single profile instance is created in the given context.
	 * @param context The base element that is being considered and defines context.
	 * @return The MBSEShepherdProfile singleton for the given input context.
	 */
	public static MBSEShepherdProfile getInstance( final BaseElement context)
	{
		// The lookup runs first, so a context that already has a profile object gets that same
		// object back, together with its wrapper fields and any tag Property they have cached.
		MBSEShepherdProfile instance = ProfilesBridge.getProfile( MBSEShepherdProfile.class, context );
		// Creation happens only on a null lookup result; MBSEShepherdProfile::new matches the
		// ProfileCache constructor below.
		if ( instance == null)
			instance = ProfilesBridge.createProfile( MBSEShepherdProfile.class, context, MBSEShepherdProfile::new, PROFILE_NAME, PROFILE_URI);
		return instance;
	}

	/**
	 * Get the single MBSEShepherdProfile instance of the given project.
	 * If it does not exist the new single profile instance is created in the given context.
	 * @param project The ElementProject of interest.
	 * @return The MBSEShepherdProfile singleton for the given input context.
	 */
	public static MBSEShepherdProfile getInstanceByProject( final ElementProject project)
	{
		// Same lookup-then-create sequence as getInstance, but keyed by an ElementProject, for
		// callers that have no element at hand.
		MBSEShepherdProfile instance = ProfilesBridge.getProfile( MBSEShepherdProfile.class, project);
		if ( instance == null)
			instance = ProfilesBridge.createProfile( MBSEShepherdProfile.class, project, MBSEShepherdProfile::new, PROFILE_NAME, PROFILE_URI);
		return instance;
	}

	/**
	 * Constructor that must have the passed in parameter passed to super.
	 * This is used when creating objects specified by createProfile method calls.
	 * @see #getInstance(BaseElement).
	 * @param cache The cached profile that defines this object.
	 */
	public MBSEShepherdProfile(final ProfileCache cache)
	{
		// Java runs the field initializers below only after this super call returns. Each wrapper
		// therefore receives a profile whose base state already holds the cache.
		super(cache);
	}


	/**
	 * Get access to the Functional Function Stereotype's wrapper for "Functional Function".
	 */
	private final FunctionalFunctionStereotype functionalFunctionStereotype = new FunctionalFunctionStereotype( this);

	/**
	 * The field is final and set during construction, so every call on one profile object returns
	 * the same wrapper. Its is() accepts Activity elements only.
	 */
	public FunctionalFunctionStereotype functionalFunction()
	{
		return functionalFunctionStereotype;
	}

	/**
	 * Get access to the Functional Function Usage Stereotype's wrapper for "Functional Function Usage".
	 */
	private final FunctionalFunctionUsageStereotype functionalFunctionUsageStereotype = new FunctionalFunctionUsageStereotype( this);

	/**
	 * The returned wrapper accepts Action elements only in is() and isInstance().
	 */
	public FunctionalFunctionUsageStereotype functionalFunctionUsage()
	{
		return functionalFunctionUsageStereotype;
	}

	/**
	 * Get access to the Functional Layer Stereotype's wrapper for "Functional Layer".
	 */
	private final FunctionalLayerStereotype functionalLayerStereotype = new FunctionalLayerStereotype( this);

	/**
	 * The returned wrapper puts no metaclass limit on the element; any non-null Element is passed
	 * to isTypeOf.
	 */
	public FunctionalLayerStereotype functionalLayer()
	{
		return functionalLayerStereotype;
	}

	/**
	 * Get access to the Functional State-Mode Stereotype's wrapper for "Functional State-Mode".
	 */
	private final FunctionalStateModeStereotype functionalStateModeStereotype = new FunctionalStateModeStereotype( this);

	/**
	 * The returned wrapper accepts State elements only.
	 */
	public FunctionalStateModeStereotype functionalStateMode()
	{
		return functionalStateModeStereotype;
	}

	/**
	 * Get access to the Logical Architecture Candidate Stereotype's wrapper for "Logical Architecture Candidate".
	 */
	private final LogicalArchitectureCandidateStereotype logicalArchitectureCandidateStereotype = new LogicalArchitectureCandidateStereotype( this);

	/**
	 * The returned wrapper accepts UML Package elements only, tested by the fully qualified name
	 * because Package would clash with java.lang.Package.
	 */
	public LogicalArchitectureCandidateStereotype logicalArchitectureCandidate()
	{
		return logicalArchitectureCandidateStereotype;
	}

	/**
	 * Get access to the Logical Component Stereotype's wrapper for "Logical Component".
	 */
	private final LogicalComponentStereotype logicalComponentStereotype = new LogicalComponentStereotype( this);

	/**
	 * Besides the type check on UML Class elements, this wrapper exposes the isEncapsulated tag
	 * through a Property it looks up once and keeps.
	 */
	public LogicalComponentStereotype logicalComponent()
	{
		return logicalComponentStereotype;
	}

	/**
	 * Get access to the Logical Component Usage Stereotype's wrapper for "Logical Component Usage".
	 */
	private final LogicalComponentUsageStereotype logicalComponentUsageStereotype = new LogicalComponentUsageStereotype( this);

	/**
	 * The returned wrapper accepts Property elements only.
	 */
	public LogicalComponentUsageStereotype logicalComponentUsage()
	{
		return logicalComponentUsageStereotype;
	}

	/**
	 * Get access to the Logical Function Stereotype's wrapper for "Logical Function".
	 */
	private final LogicalFunctionStereotype logicalFunctionStereotype = new LogicalFunctionStereotype( this);

	/**
	 * The returned wrapper accepts Activity elements only, like functionalFunction(), but it
	 * resolves a different stereotype name.
	 */
	public LogicalFunctionStereotype logicalFunction()
	{
		return logicalFunctionStereotype;
	}

	/**
	 * Get access to the Logical Function Usage Stereotype's wrapper for "Logical Function Usage".
	 */
	private final LogicalFunctionUsageStereotype logicalFunctionUsageStereotype = new LogicalFunctionUsageStereotype( this);

	/**
	 * The returned wrapper accepts Action elements only, like functionalFunctionUsage(), but it
	 * resolves a different stereotype name.
	 */
	public LogicalFunctionUsageStereotype logicalFunctionUsage()
	{
		return logicalFunctionUsageStereotype;
	}

	/**
	 * Get access to the Logical Layer Stereotype's wrapper for "Logical Layer".
	 */
	private final LogicalLayerStereotype logicalLayerStereotype = new LogicalLayerStereotype( this);

	public LogicalLayerStereotype logicalLayer()
	{
		return logicalLayerStereotype;
	}

	/**
	 * Get access to the Logical Mode Stereotype's wrapper for "Logical Mode".
	 */
	private final LogicalModeStereotype logicalModeStereotype = new LogicalModeStereotype( this);

	/**
	 * The returned wrapper accepts State elements only.
	 */
	public LogicalModeStereotype logicalMode()
	{
		return logicalModeStereotype;
	}

	/**
	 * Get access to the Logical context Stereotype's wrapper for "Logical context".
	 */
	private final LogicalContextStereotype logicalContextStereotype = new LogicalContextStereotype( this);

	/**
	 * The returned wrapper accepts UML Class elements and carries its own cached isEncapsulated
	 * tag Property, separate from logicalComponent()'s.
	 */
	public LogicalContextStereotype logicalContext()
	{
		return logicalContextStereotype;
	}

	/**
	 * Get access to the Operational Layer Stereotype's wrapper for "Operational Layer".
	 */
	private final OperationalLayerStereotype operationalLayerStereotype = new OperationalLayerStereotype( this);

	/**
	 * The returned wrapper places no metaclass restriction; only null is rejected before isTypeOf.
	 */
	public OperationalLayerStereotype operationalLayer()
	{
		return operationalLayerStereotype;
	}

	/**
	 * Get access to the Phase Stereotype's wrapper for "Phase".
	 */
	private final PhaseStereotype phaseStereotype = new PhaseStereotype( this);

	/**
	 * The returned wrapper accepts UseCase elements only.
	 */
	public PhaseStereotype phase()
	{
		return phaseStereotype;
	}

	/**
	 * Get access to the Physical Layer Stereotype's wrapper for "Physical Layer".
	 */
	private final PhysicalLayerStereotype physicalLayerStereotype = new PhysicalLayerStereotype( this);

	public PhysicalLayerStereotype physicalLayer()
	{
		return physicalLayerStereotype;
	}

	/**
	 * Get access to the logical component package Stereotype's wrapper for "logical component package".
	 */
	private final LogicalComponentPackageStereotype logicalComponentPackageStereotype = new LogicalComponentPackageStereotype( this);

	public LogicalComponentPackageStereotype logicalComponentPackage()
	{
		return logicalComponentPackageStereotype;
	}

	/**
	 * Get access to the logical function package Stereotype's wrapper for "logical function package".
	 */
	private final LogicalFunctionPackageStereotype logicalFunctionPackageStereotype = new LogicalFunctionPackageStereotype( this);

	public LogicalFunctionPackageStereotype logicalFunctionPackage()
	{
		return logicalFunctionPackageStereotype;
	}

	/**
	 * Get access to the logical interface package Stereotype's wrapper for "logical interface package".
	 */
	private final LogicalInterfacePackageStereotype logicalInterfacePackageStereotype = new LogicalInterfacePackageStereotype( this);

	public LogicalInterfacePackageStereotype logicalInterfacePackage()
	{
		return logicalInterfacePackageStereotype;
	}

	/**
	 * A new ArrayList is built on each call, in field declaration order, with all 18 wrappers. A
	 * wrapper added to this class must also be added here and in generatedGetAllStereotypes, or
	 * the base never sees it.
	 */
	@Override
	protected Collection<ProfileElementWrapper> generatedGetAllElementWrappers()
	{
		Collection<ProfileElementWrapper> wrappers = new ArrayList<>();
		wrappers.add(functionalFunctionStereotype);
		wrappers.add(functionalFunctionUsageStereotype);
		wrappers.add(functionalLayerStereotype);
		wrappers.add(functionalStateModeStereotype);
		wrappers.add(logicalArchitectureCandidateStereotype);
		wrappers.add(logicalComponentStereotype);
		wrappers.add(logicalComponentUsageStereotype);
		wrappers.add(logicalFunctionStereotype);
		wrappers.add(logicalFunctionUsageStereotype);
		wrappers.add(logicalLayerStereotype);
		wrappers.add(logicalModeStereotype);
		wrappers.add(logicalContextStereotype);
		wrappers.add(operationalLayerStereotype);
		wrappers.add(phaseStereotype);
		wrappers.add(physicalLayerStereotype);
		wrappers.add(logicalComponentPackageStereotype);
		wrappers.add(logicalFunctionPackageStereotype);
		wrappers.add(logicalInterfacePackageStereotype);
		return wrappers;
	}


	/**
	 * Returns a set of the Stereotype objects resolved by name through each wrapper. Equal results
	 * collapse, because a HashSet keeps one copy of each.
	 */
	@Override
	protected Collection<Stereotype> generatedGetAllStereotypes()
	{
		// When getProfile() returns null, no wrapper lookup is attempted at all and the empty
		// result below is returned.
		if ( getProfile() != null)
		{
			// A HashSet also keeps at most one null, so several wrappers whose names resolve to
			// nothing add one null entry between them.
			Collection<Stereotype> stereotypes = new HashSet<>();
			stereotypes.add(functionalFunctionStereotype.getStereotype());
			stereotypes.add(functionalFunctionUsageStereotype.getStereotype());
			stereotypes.add(functionalLayerStereotype.getStereotype());
			stereotypes.add(functionalStateModeStereotype.getStereotype());
			stereotypes.add(logicalArchitectureCandidateStereotype.getStereotype());
			stereotypes.add(logicalComponentStereotype.getStereotype());
			stereotypes.add(logicalComponentUsageStereotype.getStereotype());
			stereotypes.add(logicalFunctionStereotype.getStereotype());
			stereotypes.add(logicalFunctionUsageStereotype.getStereotype());
			stereotypes.add(logicalLayerStereotype.getStereotype());
			stereotypes.add(logicalModeStereotype.getStereotype());
			stereotypes.add(logicalContextStereotype.getStereotype());
			stereotypes.add(operationalLayerStereotype.getStereotype());
			stereotypes.add(phaseStereotype.getStereotype());
			stereotypes.add(physicalLayerStereotype.getStereotype());
			stereotypes.add(logicalComponentPackageStereotype.getStereotype());
			stereotypes.add(logicalFunctionPackageStereotype.getStereotype());
			stereotypes.add(logicalInterfacePackageStereotype.getStereotype());
			return stereotypes;
		}
		// This branch returns an immutable empty List, while the other branch returns a mutable
		// Set, so callers should rely on Collection behaviour only.
		return Collections.emptyList();
	}


	/**
	 * Activity Stereotype wrapper for "Functional Function" stereotype.
	 */
	public static class FunctionalFunctionStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		/**
		 * getStereotype looks up this exact string, so it has to match the stereotype's name in
		 * the profile.
		 */
		public static final String STEREOTYPE_NAME = "Functional Function";

		/**
		 * Keeping the owning profile lets is() call isTypeOf directly, without the per-call
		 * getInstance lookup that the static isInstance performs.
		 */
		private final MBSEShepherdProfile _p;

		protected FunctionalFunctionStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			// Resolved through the base class on every call. The cast assumes the element found
			// under this name is a Stereotype.
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// instanceof is false for null, so a null element yields false without reaching
			// isTypeOf. A non-Activity such as an Action short-circuits the same way.
			return element instanceof Activity
					&& _p.isTypeOf(element, getStereotype() );
		}

		/**
		 * Unlike is(), this static form finds the profile from the element's own context through
		 * getInstance, which can create a profile object if none exists yet. A null or
		 * non-Activity element returns false before any lookup.
		 */
		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof Activity)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.functionalFunction().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Action Stereotype wrapper for "Functional Function Usage" stereotype.
	 */
	public static class FunctionalFunctionUsageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Functional Function Usage";

		private final MBSEShepherdProfile _p;

		protected FunctionalFunctionUsageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Only Action elements reach isTypeOf; an Activity carrying the stereotype would still
			// give false here.
			return element instanceof Action
					&& _p.isTypeOf(element, getStereotype() );
		}

		/**
		 * Static counterpart of is(): the element picks its own profile object, so it works
		 * without holding a wrapper. Non-Action input, null included, returns false at once.
		 */
		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof Action)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.functionalFunctionUsage().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "Functional Layer" stereotype.
	 */
	public static class FunctionalLayerStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Functional Layer";

		private final MBSEShepherdProfile _p;

		protected FunctionalLayerStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// With no metaclass test, the explicit null check is the only guard before isTypeOf is
			// called.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			// The null check comes before getInstance, because getInstance would otherwise receive
			// a null context.
			if ( element != null)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.functionalLayer().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * State Stereotype wrapper for "Functional State-Mode" stereotype.
	 */
	public static class FunctionalStateModeStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Functional State-Mode";

		private final MBSEShepherdProfile _p;

		protected FunctionalStateModeStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Only State elements are tested against the stereotype; any other element returns
			// false.
			return element instanceof State
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof State)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.functionalStateMode().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Package Stereotype wrapper for "Logical Architecture Candidate" stereotype.
	 */
	public static class LogicalArchitectureCandidateStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Architecture Candidate";

		private final MBSEShepherdProfile _p;

		protected LogicalArchitectureCandidateStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// The fully qualified UML Package type is used here, not java.lang.Package, which the
			// file does not import.
			return element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalArchitectureCandidate().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Class Stereotype wrapper for "Logical Component" stereotype.
	 */
	public static class LogicalComponentStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Component";
		/**
		 * Tag name looked up on this wrapper's stereotype by getIsEncapsulatedProperty.
		 */
		public static final String ISENCAPSULATED = "isEncapsulated";

		private final MBSEShepherdProfile _p;

		/**
		 * Cache for the tag Property. It stays null until first resolved, and clear() resets it.
		 */
		@CheckForNull
		private Property isEncapsulated;

		protected LogicalComponentStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@CheckForNull
		public Property getIsEncapsulatedProperty()
		{
			// The result is cached only when it is non-null. If the tag isn't found, every call
			// repeats the getTagByName lookup and returns null.
			if ( isEncapsulated == null )
				isEncapsulated = getTagByName(getStereotype(), ISENCAPSULATED);
			return isEncapsulated;
		}

		public void setIsEncapsulated( final Element element, final @CheckForNull Boolean value)
		{
			// The stereotype is passed along with the tag. Profiles.setValue therefore receives
			// both the tag definition and the stereotype it belongs to.
			Profiles.setValue(element, getStereotype(),getIsEncapsulatedProperty(), value);
		}

		public void clearIsEncapsulated( final Element element)
		{
			// Removes the tag value from the element through the same cached Property that set and
			// get use.
			Profiles.clearValue(element,getIsEncapsulatedProperty());
		}

		@CheckForNull
		public Boolean isIsEncapsulated( final Element element)
		{
			// Reads only the first value of the tag and converts it with toBoolean, which is why
			// the declared result may be null.
			return toBoolean(Profiles.getFirstValue(element,getIsEncapsulatedProperty() ));
		}

		@Override
		protected void clear()
		{
			// The base state is cleared first, then the cached tag. The next
			// getIsEncapsulatedProperty call then resolves the tag again rather than reusing a
			// Property from before the clear.
			super.clear();
			isEncapsulated = null;
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Accepts only UML Class elements, written fully qualified to avoid java.lang.Class.
			return element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
					&& _p.isTypeOf(element, getStereotype() );
		}

		/**
		 * A UML Class passes the type test, and the profile found from the element decides the
		 * result. Null or any other metaclass gives false.
		 */
		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalComponent().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Property Stereotype wrapper for "Logical Component Usage" stereotype.
	 */
	public static class LogicalComponentUsageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Component Usage";

		private final MBSEShepherdProfile _p;

		protected LogicalComponentUsageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Only Property elements are checked, the same metaclass returned by
			// getIsEncapsulatedProperty elsewhere in this file.
			return element instanceof Property
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof Property)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalComponentUsage().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Activity Stereotype wrapper for "Logical Function" stereotype.
	 */
	public static class LogicalFunctionStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Function";

		private final MBSEShepherdProfile _p;

		protected LogicalFunctionStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Same Activity test as FunctionalFunctionStereotype; only the stereotype resolved by
			// name differs.
			return element instanceof Activity
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof Activity)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalFunction().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Action Stereotype wrapper for "Logical Function Usage" stereotype.
	 */
	public static class LogicalFunctionUsageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Function Usage";

		private final MBSEShepherdProfile _p;

		protected LogicalFunctionUsageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Same Action test as FunctionalFunctionUsageStereotype, checked against a different
			// stereotype.
			return element instanceof Action
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof Action)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalFunctionUsage().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Package Stereotype wrapper for "Logical Layer" stereotype.
	 */
	public static class LogicalLayerStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Layer";

		private final MBSEShepherdProfile _p;

		protected LogicalLayerStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// UML Package test, as in LogicalArchitectureCandidateStereotype, with its own
			// stereotype name.
			return element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalLayer().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * State Stereotype wrapper for "Logical Mode" stereotype.
	 */
	public static class LogicalModeStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Logical Mode";

		private final MBSEShepherdProfile _p;

		protected LogicalModeStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Same State test as FunctionalStateModeStereotype, against a different stereotype.
			return element instanceof State
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof State)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalMode().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Class Stereotype wrapper for "Logical context" stereotype.
	 */
	public static class LogicalContextStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		/**
		 * The lowercase 'c' is part of the name that getStereotype looks up.
		 */
		public static final String STEREOTYPE_NAME = "Logical context";
		public static final String ISENCAPSULATED = "isEncapsulated";

		private final MBSEShepherdProfile _p;

		/**
		 * Cache separate from LogicalComponentStereotype's, even though the tag name is the same,
		 * because the lookup runs on this wrapper's own stereotype.
		 */
		@CheckForNull
		private Property isEncapsulated;

		protected LogicalContextStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@CheckForNull
		public Property getIsEncapsulatedProperty()
		{
			// Same lazy lookup as the Logical Component wrapper, scoped to this wrapper's
			// stereotype; a missing tag is looked up again on each call.
			if ( isEncapsulated == null )
				isEncapsulated = getTagByName(getStereotype(), ISENCAPSULATED);
			return isEncapsulated;
		}

		public void setIsEncapsulated( final Element element, final @CheckForNull Boolean value)
		{
			// Writes through this wrapper's stereotype and tag, so a value set here is independent
			// of the Logical Component tag.
			Profiles.setValue(element, getStereotype(),getIsEncapsulatedProperty(), value);
		}

		public void clearIsEncapsulated( final Element element)
		{
			Profiles.clearValue(element,getIsEncapsulatedProperty());
		}

		@CheckForNull
		public Boolean isIsEncapsulated( final Element element)
		{
			// Reads the first tag value only, converted with toBoolean.
			return toBoolean(Profiles.getFirstValue(element,getIsEncapsulatedProperty() ));
		}

		@Override
		protected void clear()
		{
			// Resets this wrapper's tag cache after the base has been cleared, so the tag is
			// looked up again on next use.
			super.clear();
			isEncapsulated = null;
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Accepts only UML Class elements; null and every other metaclass return false without
			// calling isTypeOf.
			return element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalContext().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "Operational Layer" stereotype.
	 */
	public static class OperationalLayerStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Operational Layer";

		private final MBSEShepherdProfile _p;

		protected OperationalLayerStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// No metaclass restriction; any non-null Element goes to isTypeOf.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			// The null guard keeps getInstance from receiving a null context.
			if ( element != null)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.operationalLayer().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * UseCase Stereotype wrapper for "Phase" stereotype.
	 */
	public static class PhaseStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Phase";

		private final MBSEShepherdProfile _p;

		protected PhaseStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Only UseCase elements are tested; all other input, including null, returns false.
			return element instanceof UseCase
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			// A UseCase selects its own profile object through getInstance before the stereotype
			// check.
			if ( element instanceof UseCase)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.phase().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "Physical Layer" stereotype.
	 */
	public static class PhysicalLayerStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "Physical Layer";

		private final MBSEShepherdProfile _p;

		protected PhysicalLayerStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Like the other layer wrappers, only a null element is rejected before isTypeOf.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element != null)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.physicalLayer().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "logical component package" stereotype.
	 */
	public static class LogicalComponentPackageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "logical component package";

		private final MBSEShepherdProfile _p;

		protected LogicalComponentPackageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// Despite the name, no UML Package check is made; any non-null Element is tested
			// against the stereotype.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element != null)
			{
				// The profile object is looked up from the element, so elements from different
				// contexts are checked against their own profile.
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalComponentPackage().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "logical function package" stereotype.
	 */
	public static class LogicalFunctionPackageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		public static final String STEREOTYPE_NAME = "logical function package";

		private final MBSEShepherdProfile _p;

		protected LogicalFunctionPackageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// As with the other lowercase package stereotypes, only null is filtered before
			// isTypeOf.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element != null)
			{
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalFunctionPackage().getStereotype() );
			}
			return false;
		}

	}

	/**
	 * Stereotype wrapper for "logical interface package" stereotype.
	 */
	public static class LogicalInterfacePackageStereotype
	extends ProfileImplementation.StereotypeWrapper
	{
		/**
		 * The last wrapper in both generated collections above; its name is looked up in
		 * lowercase, exactly as written.
		 */
		public static final String STEREOTYPE_NAME = "logical interface package";

		private final MBSEShepherdProfile _p;

		protected LogicalInterfacePackageStereotype( final MBSEShepherdProfile profile)
		{
			super(profile);
			_p = profile;
		}

		@Override
		public Stereotype getStereotype()
		{
			return (Stereotype)getElementByName(STEREOTYPE_NAME);
		}

		@Override
		public boolean is( final @CheckForNull Element element)
		{
			// No metaclass filter; a non-null Element of any kind is passed to isTypeOf.
			return element != null
					&& _p.isTypeOf(element, getStereotype() );
		}

		public static boolean isInstance( final @CheckForNull Element element)
		{
			if ( element != null)
			{
				// getInstance may create a profile object for this element's context when none
				// exists, before the stereotype check runs.
				MBSEShepherdProfile p = MBSEShepherdProfile.getInstance(element);
				return p.isTypeOf(element, p.logicalInterfacePackage().getStereotype() );
			}
			return false;
		}

	}

}
