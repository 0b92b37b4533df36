/* Host stand-in: a project seen from its elements (the open Project is one). */
package com.nomagic.uml2.project;

public interface ElementProject {
}
