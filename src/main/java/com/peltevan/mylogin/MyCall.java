/*
 * Call subclass that reports each call-state and media-state change to MyApp.observer. When media
 * changes, it connects each usable audio stream in both directions between the call and the sound
 * devices, and it records the video window and preview handles for an active incoming video
 * stream. It depends on MyApp.ep and MyApp.observer having been set by MyApp.init.
 */
package com.peltevan.mylogin;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class MyCall extends Call
{
    /**
     * Set only when an active video stream has a valid incoming window; otherwise it keeps its
     * earlier value.
     */
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev;

    MyCall(MyAccount acc, int call_id)
    {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm)
    {
        try {
            // If getInfo throws, the method returns without notifying the observer.
            CallInfo info = getInfo();
            if(info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            }
        } catch (Exception e) {
            return;
        }

        // Runs on every state change, so the observer must already be set.
        MyApp.observer.notifyCallState(this);
    }



    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();
        // Index i identifies the same stream in the media info vector and in getMedia(i).
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Remote hold takes the same path as active, so a stream the remote side has held is
            // still connected.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                 (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                // connect ports
                try {
                    // Bridges the microphone into the call and the call into the speaker; example:
                    // a single audio stream at index 0 is wired both ways.
                    MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    // A failure skips only this stream; later streams are still processed.
                    continue;
                }
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                        cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                        cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
            {
                // Replaced on each media callback that finds active incoming video.
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                vidPrev = new VideoPreview(cmi.getVideoCapDev());
            }
        }

        // The observer is notified after the loop, even when no stream was connected.
        MyApp.observer.notifyCallMediaState(this);
    }
}
