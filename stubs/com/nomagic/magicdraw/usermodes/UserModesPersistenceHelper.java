/*
 * Host stand-in: the host's default perspectives, a plain sample of the modeller's own: "Full Featured"
 * and "System Engineer", whose groups keep UML and SysML entries in expert mode.
 */
package com.nomagic.magicdraw.usermodes;

import java.util.List;

public class UserModesPersistenceHelper {
    public List<UserMode> loadDefaultUserModes() {
        return List.of(new UserMode("Full Featured", "Every command."), new UserMode("System Engineer",
                "Systems engineering.",
                new UserModeActionGroup("ACTIONS_GROUP", List.of()),
                new UserModeActionGroup("MAIN_TOOLBARS_GROUP", List.of()),
                new UserModeActionGroup("OTHER_ACTIONS_GROUP_NAME", List.of()),
                new UserModeActionGroup("DIAGRAM_MODELING_TOOLBARS_GROUP", List.of(),
                        new UserModeActionGroup("DIAGRAM_MODELING_TOOLBARS_GROUP_Class Diagram",
                                List.of("NEW_Class", "NEW_Association")),
                        new UserModeActionGroup("DIAGRAM_MODELING_TOOLBARS_GROUP_SysML Block Definition Diagram",
                                List.of("NEW_Interface", "NEW_Reception"))),
                new UserModeActionGroup("NEW_ELEMENT_GROUP", List.of("NEW_Artifact", "NEW_StateMachine",
                        "NEW_Comment", "SysML Interface Block"))));
    }
}
