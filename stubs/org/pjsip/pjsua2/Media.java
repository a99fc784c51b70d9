/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * a media port.
 */
package org.pjsip.pjsua2;

public class Media {
}
