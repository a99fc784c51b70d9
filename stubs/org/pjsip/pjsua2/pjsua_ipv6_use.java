/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the account's IPv6 media setting.
 */
package org.pjsip.pjsua2;

public enum pjsua_ipv6_use {
    PJSUA_IPV6_ENABLED
}
