/* Host stand-in: an element of a SysML v2 model (the stand-in holds no SysML v2 models). */
package com.dassault_systemes.modeler.foundation.model;

public interface ModelElement {
}
