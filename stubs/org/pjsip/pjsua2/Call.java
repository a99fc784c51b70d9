/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * a call.
 * An outgoing call goes CALLING, then (as network events) EARLY and CONFIRMED with active audio. An
 * incoming one starts INCOMING; answer() with 1xx makes it EARLY, with 2xx CONNECTING and then
 * CONFIRMED. hangup() ends either at once (DISCONNECTED). Local changes call onCallState before the
 * method returns; network events arrive later on the main looper.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Call {
    /** Live calls by id; an id is free again once its call is disconnected. */
    static final Map<Integer, Call> live = new HashMap<Integer, Call>();
    /** Remote URIs of incoming calls not yet taken by a Call (see OnIncomingCallParam). */
    static final Map<Integer, String> arriving = new HashMap<Integer, String>();

    private final Account account;
    private int id;
    private pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri;
    private final List<CallMediaInfo> media = new ArrayList<CallMediaInfo>();
    private final AudioMedia audio = new AudioMedia();
    private boolean deleted;

    /** With an id, the call is the incoming call of that id; with INVALID_ID, a new outgoing one. */
    public Call(Account acc, int call_id) {
        account = acc;
        id = call_id;
        if (call_id != pjsua2.INVALID_ID) {
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            remoteUri = arriving.remove(call_id);
            live.put(call_id, this);
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        if (Endpoint.state != Endpoint.STARTED || !Account.live.contains(account)) {
            throw Endpoint.error("makeCall: library not started or account not created");
        }
        if (id != pjsua2.INVALID_ID) {
            throw Endpoint.error("makeCall: call already made");
        }
        id = 0;
        while (live.containsKey(id)) {
            id++;
        }
        live.put(id, this);
        remoteUri = dst_uri;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        later(new Runnable() {
            @Override
            public void run() {
                setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
                later(new Runnable() {
                    @Override
                    public void run() {
                        confirm();
                    }
                });
            }
        });
    }

    public void answer(CallOpParam prm) throws Exception {
        if (role != pjsip_role_e.PJSIP_ROLE_UAS || !isActive()
                || state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
            throw Endpoint.error("answer: no unanswered incoming call");
        }
        int code = prm.getStatusCode().swigValue();
        if (code < 200) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        } else if (code < 300) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
            later(new Runnable() {
                @Override
                public void run() {
                    confirm();
                }
            });
        } else {
            disconnect();
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (!isActive()) {
            throw Endpoint.error("hangup: call not active");
        }
        disconnect();
    }

    public void dialDtmf(String digits) throws Exception {
        if (!isActive() || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw Endpoint.error("dialDtmf: no active audio");
        }
    }

    public CallInfo getInfo() throws Exception {
        if (deleted || id == pjsua2.INVALID_ID) {
            throw Endpoint.error("getInfo: invalid call");
        }
        return new CallInfo(id, state, role, remoteUri, account.idUri, media);
    }

    public Media getMedia(int med_idx) {
        return med_idx < media.size() ? audio : null;
    }

    public boolean isActive() {
        return id != pjsua2.INVALID_ID && live.get(id) == this;
    }

    public int getId() {
        return id;
    }

    /** Releases the call; a live one is hung up without callbacks. */
    public void delete() {
        if (isActive()) {
            media.clear();
            live.remove(id);
            state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
        deleted = true;
    }

    static void hangupAll() {
        for (Call call : new ArrayList<Call>(live.values())) {
            call.disconnect();
        }
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        onCallState(new OnCallStateParam());
    }

    /** The other side took the call: audio becomes active and the call CONFIRMED. */
    private void confirm() {
        media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
                pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        if (isActive()) {
            onCallMediaState(new OnCallMediaStateParam());
        }
    }

    private void disconnect() {
        media.clear();
        live.remove(id);
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** A network event for this call; it is dropped if the call has ended by then. */
    private void later(final Runnable event) {
        Endpoint.later(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    event.run();
                }
            }
        });
    }
}
