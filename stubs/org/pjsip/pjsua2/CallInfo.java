/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * a snapshot of a call.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final String localUri;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(int id, pjsip_inv_state state, pjsip_role_e role, String remoteUri, String localUri,
             java.util.List<CallMediaInfo> media) {
        this.id = id;
        this.state = state;
        this.role = role;
        this.remoteUri = remoteUri;
        this.localUri = localUri;
        this.media.addAll(media);
    }

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /** The state name without its prefix, as pjsua spells it ("DISCONNCTD"). */
    public String getStateText() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return "DISCONNCTD";
        }
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getLocalUri() {
        return localUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
