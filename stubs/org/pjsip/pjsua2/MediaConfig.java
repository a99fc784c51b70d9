/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the media settings.
 */
package org.pjsip.pjsua2;

public class MediaConfig {
    int sndAutoCloseTime;

    public void setSndAutoCloseTime(int sndAutoCloseTime) {
        this.sndAutoCloseTime = sndAutoCloseTime;
    }
}
