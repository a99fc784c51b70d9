/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the settings for re-registering after the device's IP address changed.
 */
package org.pjsip.pjsua2;

public class IpChangeParam {
}
