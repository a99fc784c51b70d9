/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * an account's media settings.
 */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    pjsua_ipv6_use ipv6Use;

    public void setIpv6Use(pjsua_ipv6_use ipv6Use) {
        this.ipv6Use = ipv6Use;
    }
}
