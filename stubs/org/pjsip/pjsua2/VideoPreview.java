/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * the camera preview of a capture device.
 */
package org.pjsip.pjsua2;

public class VideoPreview {
    final int devId;

    public VideoPreview(int devId) {
        this.devId = devId;
    }
}
