/*
 * Sets up a pjsua2 SIP stack on Android and registers one digest-authenticated account. init
 * checks the default routes of the active network to pick an IPv4 or IPv6 UDP transport, then runs
 * the library phases in order: libCreate, configuration, libInit, transport and account creation,
 * libStart. Any failure in those phases except transport creation makes init return null. The
 * static Endpoint and observer are shared with MyCall's callbacks, and deinit tears the Endpoint
 * down in reverse and clears it so a later init builds a fresh one.
 */
package com.peltevan.mylogin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_ipv6_use;

class MyApp 
{
    /**
     * Built once in the static initializer; deinit sets it to null and init recreates it.
     */
    public static Endpoint ep;
    private final int SIP_PORT = 0;
    /**
     * Applied to both the file-writer level and the console level in init.
     */
    private final int LOG_LEVEL = 1;

    /**
     * Filled in by init and passed to libInit; changes must come before that call.
     */
    private EpConfig epConfig = new EpConfig();
    /**
     * Passed unchanged to whichever transportCreate call init makes.
     */
    private TransportConfig sipTpConfig = new TransportConfig();

    /**
     * Static so MyCall callbacks can reach it; replaced on each init.
     */
    public static MyAppObserver observer;
    private MyLogWriter logWriter;

    static {
        // The video codec library is optional, so a load failure is only logged; a failure loading
        // pjsua2 below is not caught and fails class initialization.
        try {
            System.loadLibrary("openh264");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("UnsatisfiedLinkError: " + e.getMessage());
            System.out.println("This could be safely ignored if you " +
                                "don't need video.");
        }
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");

        // Constructed only after the native library is loaded.
        ep = new Endpoint();
    }

    /**
     * Returns the created account, or null if libCreate, libInit, account creation or libStart
     * throws; a transport failure is only printed.
     */
    public MyAccount init(MyAppObserver oi, String username, String password) {
      
        // Both flags stay false below API 23 or when no route is found, which leads to a plain
        // IPv4 UDP transport.
        Boolean isIpv6 = false;
        Boolean isIPv4 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = null;
            if(cm == null) {
                networks = null;
            } else {
                // Only the currently active network is examined, wrapped in a one-element array.
                networks = new Network[]{cm.getActiveNetwork()};

            }

            if (networks != null) {
                for (Network network : networks) {
                    LinkProperties linkProperties = cm.getLinkProperties(network);
                    if (linkProperties != null) {
                        for (RouteInfo route : linkProperties.getRoutes()) {
                            // Example: one default route via an IPv4 gateway and one via an IPv6
                            // gateway sets both flags, which is treated below as dual stack.
                            if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                                isIPv4 = true;
                            }
                            if (route.isDefaultRoute() && route.getGateway() instanceof Inet6Address) {
                                isIpv6 = true;
                            }
                        }
                    }
                }
            }
        }
        // Set before the library starts so callbacks that arrive later find an observer.
        observer = oi;

        /* Create pjsua2 endpoint */
        if (ep == null) {
            // Needed after deinit, which leaves ep null.
            ep = new Endpoint();
        }

        try {
            ep.libCreate();
        }catch (Exception e){
            return null;
        }

        /* Override log level setting */
        epConfig.getLogConfig().setLevel(LOG_LEVEL);
        epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

        /* logging configuration */
        LogConfig log_cfg = epConfig.getLogConfig();


        logWriter = new MyLogWriter();

        log_cfg.setWriter(logWriter);
        // Clears the CR and newline decoration bits so messages reach MyLogWriter without line
        // endings; println adds its own.
        log_cfg.setDecor(log_cfg.getDecor() &
                    ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
				      pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

        /* UA configuration */
        UaConfig ua_cfg = epConfig.getUaConfig();
        ua_cfg.setUserAgent("VoipApp Android Dialer");

        // Auto-close the sound device when idle
        MediaConfig med_cfg = epConfig.getMedConfig();
        // The value is in seconds.
        med_cfg.setSndAutoCloseTime(1);

        /*
         * Create and initialize the library (1st phase).
         */
        try {
            ep.libInit(epConfig);
        }catch (Exception e){
            return null;
        }

        AccountConfig acc_cfg = new AccountConfig();

        /* Local account */
        acc_cfg.setIdUri("sip:" + username + "@" + "sip.voip-provider.example");

        acc_cfg.getRegConfig().setRegistrarUri("sip:sip.voip-provider.example");

        try {
            int transportId;
            // IPv6 only selects UDP6 with IPv6 media; both flags select UDP6 with IPv6 media on
            // API 23 or later, otherwise UDP; all other cases use UDP.
            if (isIpv6 && !isIPv4) {
                transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, sipTpConfig);
                acc_cfg.getSipConfig().setTransportId(transportId);
                acc_cfg.getMediaConfig().setIpv6Use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
            } else if(isIpv6 && isIPv4) {
                // Dual-stack network: prefer IPv6 transport
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, sipTpConfig);
                    acc_cfg.getSipConfig().setTransportId(transportId);
                    acc_cfg.getMediaConfig().setIpv6Use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
                } else {
                    transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
                    acc_cfg.getSipConfig().setTransportId(transportId);
                }
            } else {
                transportId = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
                acc_cfg.getSipConfig().setTransportId(transportId);
            }
        } catch (Exception e) {
            // init carries on to account creation even when no transport was created.
            System.out.println(e);
        }

        // Credential info.
        AuthCredInfoVector creds = acc_cfg.getSipConfig().getAuthCreds();
        // Clearing first keeps exactly one credential; an empty username leaves the account with
        // none.
        creds.clear();
        if (username.length() != 0) {
            // Realm "*" matches any realm the server sends, and data type 0 marks the password as
            // plain text.
            creds.add(new AuthCredInfo("Digest", "*", username, 0, password));
        }

        MyAccount acc = addAcc(acc_cfg);
        if (acc == null) {
            return null;
        }

        /*
         * Create and initialize the library (2nd phase).
         */
        try {
            // Second library phase; it must run after the account exists for init to return it.
            ep.libStart();
            return acc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when account creation fails.
     */
    public MyAccount addAcc(AccountConfig accCfg)
    {
        MyAccount acc = new MyAccount(accCfg);
        try {
            acc.create(accCfg);
        } catch (Exception e) {
            return null;
        }
        return acc;
    }

    public void delAcc(MyAccount acc)
    {
        try {
            // Errors during shutdown are silently ignored.
            acc.shutdown();
        } catch (Exception e) {
        }
    }

    public void handleNetworkChange()
    {
        try {
            System.out.println("Network change detected");
            IpChangeParam param = new IpChangeParam();
            // Default parameters ask pjsua to restart transports and re-register after an IP
            // change; errors are only printed.
            ep.handleIpChange(param);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void deinit() {
        /* Stop calls and worker threads, then force GC before destroying the lib.
        */
        ep.hangupAllCalls();
        // Calls are hung up and worker threads stopped before GC and libDestroy, matching the
        // block comment's order.
        ep.libStopWorkerThreads();
        Runtime.getRuntime().gc();

        /* Shutdown pjsua.
         */
        try {
            ep.libDestroy();
        } catch (Exception e) { }

        /* Force delete Endpoint here.
         */
        ep.delete();

        // A null ep makes the next init construct a new Endpoint.
        ep = null;

    }
}
