/*
 * Turns the native SIP stack's account callbacks into observer calls, passing registration changes
 * as plain values and incoming calls as MyCall objects.
 */
package com.peltevan.mylogin;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP account MyApp creates: hands registration changes and incoming calls to MyApp.observer.
 */
public class MyAccount extends Account
{
    public AccountConfig cfg;

    MyAccount(AccountConfig config)
    {
        super();
        cfg = config;
    }

    @Override
    public void onRegState(OnRegStateParam prm)
    {
        // The expiration value is cast to int before it reaches the observer.
        MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm)
    {
        MyApp.observer.notifyIncomingCall(new MyCall(this, prm.getCallId()));
    }
}
