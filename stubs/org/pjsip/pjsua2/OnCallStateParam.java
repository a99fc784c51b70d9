/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the argument of Call.onCallState.
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
