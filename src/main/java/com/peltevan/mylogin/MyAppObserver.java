/*
 * Callbacks through which SIP code reports network, registration and call events; MyCall uses the
 * call-state ones.
 */
package com.peltevan.mylogin;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver
{
    void notifyChangeNetwork();
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyCallMediaState(MyCall call);
}
