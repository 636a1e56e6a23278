// Stand-in for the PBX core: the type of a call that a module proceeds with, e.g. by dialing from it.
package de.starface.callhandling.callmodel.calltypes;

public class ProceedingCall {
}
