/*
 * Host stand-in: the profiles that plug-ins ship and every project uses. A profile is a resource
 * profiles/<name>.txt with one stereotype a line ("Name: tag, tag" adds tag definitions); it is
 * loaded as a read-only Profile. A profile whose resource is absent is left out.
 */
package com.nomagic.magicdraw.host;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class UsedProfileLoader {
    private static final String[] PROFILES = {"MBSE-Shepherd-Profile"};

    private UsedProfileLoader() {
    }

    public static List<Profile> load(Project project) {
        List<Profile> profiles = new ArrayList<>();
        for (String name : PROFILES) {
            InputStream in = UsedProfileLoader.class.getClassLoader().getResourceAsStream("profiles/" + name + ".txt");
            if (in != null) profiles.add(load(project, name, in));
        }
        return profiles;
    }

    private static Profile load(Project project, String name, InputStream in) {
        Profile profile = ModelObject.create(project, Profile.class);
        profile.setName(name);
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] parts = line.split(":", 2);
                Stereotype stereotype = ModelObject.create(project, Stereotype.class);
                stereotype.setName(parts[0].trim());
                stereotype.setOwner(profile);
                for (String tag : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                    Property definition = ModelObject.create(project, Property.class);
                    definition.setName(tag.trim());
                    definition.setOwner(stereotype);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Element element : project.allElementsUnder(profile)) ModelObject.of(element).setEditable(false);
        return profile;
    }
}
