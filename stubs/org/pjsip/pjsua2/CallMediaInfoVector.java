/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the list of a call's media.
 */
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
