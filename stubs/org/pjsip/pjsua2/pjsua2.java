/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the constants class.
 */
package org.pjsip.pjsua2;

public class pjsua2 {
    public final static int INVALID_ID = -1;
}
