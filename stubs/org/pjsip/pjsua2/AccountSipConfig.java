/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * an account's SIP settings: transport and credentials.
 */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    int transportId = pjsua2.INVALID_ID;
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
