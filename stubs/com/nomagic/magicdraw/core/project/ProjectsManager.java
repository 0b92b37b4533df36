/*
 * Host stand-in: saves projects. The stand-in writes no real .mdzip: the file holds a JSON dump of the
 * containment tree (id, type, name, stereotypes, owned elements) under the roots of the project.
 */
package com.nomagic.magicdraw.core.project;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;

public class ProjectsManager {

    /** Writes the descriptor's project to its file; false when the file cannot be written. */
    public boolean saveProject(ProjectDescriptor descriptor, boolean silent) {
        JSONArray roots = new JSONArray();
        for (Element root : descriptor.getProject().getRoots()) roots.put(dump(root));
        JSONObject json = new JSONObject().put("project", descriptor.getProject().getName()).put("roots", roots);
        try {
            Files.writeString(descriptor.getFile().toPath(), json.toString(1));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject dump(Element element) {
        JSONObject json = new JSONObject().put("id", element.getID()).put("type", element.getHumanType());
        if (element instanceof NamedElement named && named.getName() != null) json.put("name", named.getName());
        JSONArray stereotypes = new JSONArray();
        for (Stereotype s : element.getAppliedStereotype()) stereotypes.put(s.getName());
        if (!stereotypes.isEmpty()) json.put("stereotypes", stereotypes);
        JSONArray owned = new JSONArray();
        if (!(element instanceof Profile)) for (Element e : element.getOwnedElement()) owned.put(dump(e));
        if (!owned.isEmpty()) json.put("owned", owned);
        return json;
    }
}
