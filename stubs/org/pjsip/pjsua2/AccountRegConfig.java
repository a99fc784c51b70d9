/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * an account's registration settings.
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri;

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }
}
