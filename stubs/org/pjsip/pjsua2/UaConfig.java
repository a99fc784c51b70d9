/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the user agent settings.
 */
package org.pjsip.pjsua2;

public class UaConfig {
    String userAgent;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
