/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * a window showing incoming video.
 */
package org.pjsip.pjsua2;

public class VideoWindow {
    final int id;

    public VideoWindow(int id) {
        this.id = id;
    }
}
