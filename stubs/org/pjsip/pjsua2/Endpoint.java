/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the library.
 * It goes created, initialised, started, destroyed. Events the network would bring (a registrar's
 * answer, a callee's progress) arrive on the main looper, which stands in for the SIP worker thread.
 */
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

public class Endpoint {
    static final int CREATED = 1;
    static final int INITIALISED = 2;
    static final int STARTED = 3;

    static int state;
    private static LogConfig logConfig;

    private int transports;
    private final AudDevManager audDevManager = new AudDevManager();

    /** A new library has no accounts and no calls. */
    public void libCreate() throws Exception {
        Call.live.clear();
        Account.live.clear();
        state = CREATED;
    }

    public void libInit(EpConfig cfg) throws Exception {
        if (state != CREATED) {
            throw error("libInit: library not created");
        }
        logConfig = cfg.getLogConfig();
        state = INITIALISED;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (state < INITIALISED) {
            throw error("transportCreate: library not initialised");
        }
        return transports++;
    }

    public void libStart() throws Exception {
        if (state != INITIALISED) {
            throw error("libStart: library not initialised");
        }
        state = STARTED;
    }

    /** Accounts register again from the new address. */
    public void handleIpChange(IpChangeParam param) throws Exception {
        if (state != STARTED) {
            throw error("handleIpChange: library not started");
        }
        for (Account acc : Account.live) {
            acc.register();
        }
    }

    public void hangupAllCalls() {
        Call.hangupAll();
    }

    public void libStopWorkerThreads() {
    }

    public void libDestroy() throws Exception {
        Call.hangupAll();
        Account.live.clear();
        state = 0;
    }

    public void delete() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** Runs an event from the network later, on the main looper. */
    static void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** Logs a failed operation at level 1 and returns the exception to throw. */
    static Exception error(String msg) {
        if (logConfig != null && logConfig.writer != null && logConfig.level >= 1) {
            String end = "";
            if ((logConfig.decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0) {
                end += "\r";
            }
            if ((logConfig.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0) {
                end += "\n";
            }
            logConfig.writer.write(new LogEntry(msg + end));
        }
        return new Exception(msg);
    }
}
