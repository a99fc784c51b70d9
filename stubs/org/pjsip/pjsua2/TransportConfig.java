/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the SIP transport settings (port 0: any free port).
 */
package org.pjsip.pjsua2;

public class TransportConfig {
}
