/*
 * Host stand-in: the base of a generated profile wrapper. It finds the profile of its name among the
 * project's profiles and its stereotypes and tags by name.
 */
package com.nomagic.profiles;

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;

import java.util.Collection;

public abstract class ProfileImplementation {
    private final ProfileCache cache;

    protected ProfileImplementation(ProfileCache cache) {
        this.cache = cache;
    }

    /** The profile of this name used by the project, or null. */
    public Profile getProfile() {
        return StereotypesHelper.getAllProfiles(cache.getProject()).stream()
                .filter(p -> cache.getName().equals(p.getName())).findFirst().orElse(null);
    }

    public boolean isTypeOf(Element element, Stereotype stereotype) {
        return element != null && StereotypesHelper.hasStereotypeOrDerived(element, stereotype);
    }

    protected abstract Collection<ProfileElementWrapper> generatedGetAllElementWrappers();

    protected abstract Collection<Stereotype> generatedGetAllStereotypes();

    /** An element of the profile, found by name once and kept until clear(). */
    public abstract static class ProfileElementWrapper {
        private final ProfileImplementation profile;
        private Element element;

        protected ProfileElementWrapper(ProfileImplementation profile) {
            this.profile = profile;
        }

        protected Element getElementByName(String name) {
            Profile uml = profile.getProfile();
            if (element == null && uml != null) {
                element = uml.getOwnedElement().stream()
                        .filter(e -> e instanceof NamedElement n && name.equals(n.getName())).findFirst().orElse(null);
            }
            return element;
        }

        protected void clear() {
            element = null;
        }
    }

    /** A stereotype of the profile. */
    public abstract static class StereotypeWrapper extends ProfileElementWrapper {
        private final ProfileImplementation profile;

        protected StereotypeWrapper(ProfileImplementation profile) {
            super(profile);
            this.profile = profile;
        }

        public abstract Stereotype getStereotype();

        public boolean is(Element element) {
            return profile.isTypeOf(element, getStereotype());
        }

        /** The tag definition (an attribute of the stereotype) of that name, or null. */
        protected Property getTagByName(Stereotype stereotype, String name) {
            return stereotype == null ? null : stereotype.getOwnedAttribute().stream()
                    .filter(p -> name.equals(p.getName())).findFirst().orElse(null);
        }

        protected Boolean toBoolean(Object value) {
            return value == null ? null : value instanceof Boolean b ? b : Boolean.valueOf(value.toString());
        }
    }
}
