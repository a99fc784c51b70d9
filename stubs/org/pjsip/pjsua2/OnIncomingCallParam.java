/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the argument of Account.onIncomingCall.
 * This stand-in receives no INVITEs: a test that makes one arrive builds this with the new call's id
 * and the caller's URI, which the new Call(account, callId) then reports as its remote URI.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    public OnIncomingCallParam(int callId, String remoteUri) {
        this.callId = callId;
        Call.arriving.put(callId, remoteUri);
    }

    public int getCallId() {
        return callId;
    }
}
