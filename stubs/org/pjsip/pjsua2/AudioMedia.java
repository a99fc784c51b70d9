/*
 * Stand-in for the pjsua2 native SIP stack (org.pjsip.pjsua2), which no registry serves:
 * an audio port in the conference bridge.
 */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    /** Connects this port to the sink. With no sound hardware behind the ports, nothing flows. */
    public void startTransmit(AudioMedia sink) throws Exception {
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }
}
