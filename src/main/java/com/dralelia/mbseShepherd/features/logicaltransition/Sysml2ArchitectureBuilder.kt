/*
 * Turns a spec map into SysML v2 text, saves a copy to disk and imports it into the project inside
 * one named session, with the import wrapped in McpListenerPause.run. It then confirms the import
 * by looking the roots up again by package name, and returns a summary map.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbse.core.Sysml2Writer
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime
import java.io.File

/**
 * Builds an architecture from SysML v2 text.
 *
 * Pipeline: [Sysml2Writer] writes the text from the spec; it is saved to a `.sysml` file under
 * the user's home, then imported into the project through [Sysml2Runtime]. When `replace` is
 * not false, the roots already owned by the package are removed before the import.
 */
object Sysml2ArchitectureBuilder {

  fun build(spec: Map<*, *>, project: Project): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    val r = Sysml2Writer(spec as Map<String, Any?>).write()
    // Only an explicit false turns replacement off; a missing key or any other value replaces.
    val replace = spec["replace"] != false

    // Save the text, exactly as it is imported, under ~/.mbseShepherd/sysml2.
    val out = File(
      System.getProperty("user.home"),
      ".mbseShepherd/sysml2/" + Regex("[\\\\/:*?\"<>|]").replace(r.packageName, "_") + ".sysml"
    )
    // The characters \ / : * ? " < > | in the package name become underscores, so "a/b" is saved
    // as "a_b.sysml"; mkdirs creates any missing directories first.
    out.parentFile.mkdirs()
    out.writeText(r.text)

    var cleaned = 0
    // The removals and the import run in the same session, so cleaned counts only roots removed
    // before this import.
    McpListenerPause.run {
    SessionManager.getInstance().callInsideSession(project, "Build SysML v2 architecture ${r.packageName}") {
      if (replace) {
        Sysml2Runtime.rootsOwningPackage(project, r.packageName).forEach { root ->
          Sysml2Runtime.remove(root); cleaned++
        }
      }
      Sysml2Runtime.importText(project, r.text)
    }
    }
    // Look the built roots up again by package name.
    val built = Sysml2Runtime.rootsOwningPackage(project, r.packageName)
    // The text file is already written when this fails, so its path goes into the exception
    // message for inspection.
    check(built.isNotEmpty()) {
      "SysML v2 text of '${r.packageName}' did not parse into the project (see ${out.absolutePath})"
    }

    // "?" appears in the hint when the writer reported no roots.
    val builtName = r.roots.firstOrNull() ?: "?"
    return linkedMapOf(
      "package" to r.packageName,
      "sysml2" to true,
      "simulate" to r.roots,
      "signals" to r.signals.size,
      "warnings" to r.warnings,
      "replaced" to cleaned,
      "text" to out.absolutePath,
      "lines" to r.text.lines().size,
      // No traces or diagrams are produced.
      "traces" to emptyList<Any>(),
      "diagrams" to emptyList<Any>(),
      "hint" to "sysml2/simRun on the part '$builtName', or scenario/run with \"context\" = that name"
    )
  }
}
