/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * a SIP account.
 * create() registers it; the registrar accepts (200 OK, 300 s) once the library has started.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    static final List<Account> live = new ArrayList<Account>();

    String idUri;

    public void create(AccountConfig cfg) throws Exception {
        if (Endpoint.state < Endpoint.INITIALISED) {
            throw Endpoint.error("Account.create: library not initialised");
        }
        idUri = cfg.idUri;
        live.add(this);
        register();
    }

    void register() {
        Endpoint.later(new Runnable() {
            @Override
            public void run() {
                if (Endpoint.state == Endpoint.STARTED && live.contains(Account.this)) {
                    onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 300));
                }
            }
        });
    }

    public void shutdown() {
        live.remove(this);
    }

    public void delete() {
        live.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
