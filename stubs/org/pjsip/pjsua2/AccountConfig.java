/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * an account's settings: its SIP URI and its registration, SIP and media settings.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri;
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }
}
