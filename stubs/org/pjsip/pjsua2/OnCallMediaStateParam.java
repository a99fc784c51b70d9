/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the argument of Call.onCallMediaState.
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
