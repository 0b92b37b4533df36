/* Host stand-in: the UML metamodel enum MessageSortEnum. */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

public enum MessageSortEnum {
    SYNCHCALL, ASYNCHCALL, ASYNCHSIGNAL, CREATEMESSAGE, DELETEMESSAGE, REPLY
}
