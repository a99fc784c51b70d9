/*
 * Turns each incoming Firebase Cloud Messaging data message into an alert chosen by app state.
 * sendNotification takes the title, text and mode values and follows one of three paths. If
 * Foreground reports the app in front, it updates the open home activity and vibrates. If the app
 * is in the background with no home activity, it runs AutoLoginTask to completion and then starts
 * TabHomeActivity with login and sound extras. Otherwise it posts a notification whose channel,
 * sound and ID depend on title and mode. AutoLoginTask hands its results back through the
 * service's extra_* fields, which must be filled before the launch intent is built.
 */
package com.peltevan.mylogin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messaging library calls onMessageReceived and onNewToken, not app code. A single service
 * instance keeps the extra_* fields between the login call and the building of the intent.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tag for most log lines in this class. The payload log in onMessageReceived uses PVL instead,
     * and sendNotification's page log spells this same text out literally.
     */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Filled only by AutoLoginTask.onPostExecute, and only when the reply has success 1.
     * sendNotification copies them into the launch intent and the singleton. Nothing here resets
     * them, so after a failed login they keep the values from an earlier reply, or null on a fresh
     * instance.
     */
    private String extra_username, extra_password, extra_regioncode;

    /**
     * Set just before the auto-login runs. Cleared as the first step of onPostExecute, so it is
     * null again once a reply has been handled, even if the reply fails to parse.
     */
    private AutoLoginTask mAuthTask = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getFrom identifies the sender of the message. It is only logged and plays no part in
        // choosing the path.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the data payload is used. title, text and mode are looked up by key, and a key
        // missing from the map gives null.
        Log.d("PVL", "RECEIVED MESSAGE: " + remoteMessage.getData().get("title") + "," + remoteMessage.getData().get("text"));

        // title chooses the branch and the display code: Incoming call gives 1, Incoming SMS gives
        // 2, and any other title gives 3. mode chooses the tone. text appears only as the
        // notification body.
        sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("text"), remoteMessage.getData().get("mode"));
    }

    /**
     * Called when a new FCM registration token is generated; the token is stored in the preferences.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token goes under the key token in the same private preferences file that
        // sendNotification later reads username and tdata from. Nothing in this class reads the
        // token back.
        SharedPreferences prefs = getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null token writes nothing, so any token stored before stays in place.
        if (token != null){
            editor.putString("token", token);
            // apply() queues the write and returns without waiting for it to reach disk.
            editor.apply();
        }
    }

    /**
     * Shows the received FCM message: in the foreground the home screen is updated, otherwise
     * the home screen is started or a notification with the chosen tone is posted.
     *
     * @param title FCM message title.
     * @param text FCM message text.
     * @param mode tone selected for the message.
     */
    private void sendNotification(String title, String text, String mode) {
        // Assigned only on the background path with no home activity. It stays null on the other
        // two paths.
        SharedPreferences myRefs = null;

        // Path one, app in foreground. No system notification is posted: the visible activity
        // reacts, and then the device vibrates.
        if(Foreground.get().isForeground()) {
            // The activity reference can be null even while the app is in the foreground. In that
            // case the activity updates are skipped and only the vibration below happens.
            if (Foreground.get().tabHomeActivity != null) {

                // getSelectPage returns the index of the visible tab. The two checks below compare
                // it with 2 and 3.
                Log.d("MyFirebaseMsgService", "selected:" + Foreground.get().tabHomeActivity.getSelectPage());

                // AutoSIP is called for every message type, before any page refresh or message
                // display.
                Foreground.get().tabHomeActivity.keypadFragment.AutoSIP();

                // A refresh happens only when the visible page matches the message: page 2 for an
                // incoming SMS, page 3 for the third title. For example, an SMS arriving while
                // page 3 is shown refreshes nothing but still shows message 2 below.
                if ((Foreground.get().tabHomeActivity.getSelectPage() == 2) &&
                        (title.equals("Incoming SMS"))) {
                    Foreground.get().refreshRecentcalls(Foreground.get().tabHomeActivity);
                } else if ((Foreground.get().tabHomeActivity.getSelectPage() == 3) &&
                        (title.equals("New message from PelteVan"))) {
                    // refreshSettings receives the same activity reference that was checked for
                    // null above.
                    Foreground.get().refreshSettings(Foreground.get().tabHomeActivity);
                }

                // Display codes: 1 for a call, 2 for an SMS, 3 for any other title. The background
                // paths pass the same codes to setDisplayNotice.
                if (title.equals("Incoming call")) {
                    Foreground.get().tabHomeActivity.displayMessage(1);
                } else if (title.equals("Incoming SMS")) {
                    Foreground.get().tabHomeActivity.displayMessage(2);
                } else {
                    Foreground.get().tabHomeActivity.displayMessage(3);
                }
            }

            // A single 500 ms vibration. It runs whether or not the activity reference was
            // present.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26. Older versions take the duration in milliseconds
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        } else {
            // Path two, app in the background with no home activity. Instead of posting a
            // notification, the code logs in again and opens the home screen itself. Before that
            // it clears the dial notice and stores the 1/2/3 display code on MyApplication.
            if (Foreground.get().tabHomeActivity == null) {
                ((MyApplication) this.getApplication()).setDialNotice(false);

                // Same title-to-code mapping as on the foreground path, stored on MyApplication
                // rather than shown.
                if (title.equals("Incoming call")) {
                    ((MyApplication) this.getApplication()).setDisplayNotice(1);
                } else if (title.equals("Incoming SMS")) {
                    ((MyApplication) this.getApplication()).setDisplayNotice(2);
                } else {
                    ((MyApplication) this.getApplication()).setDisplayNotice(3);
                }

                // Reads the same private preferences file that onNewToken writes to. username and
                // tdata must both be stored for the launch to happen.
                myRefs = this.getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE);
                if (myRefs != null) {
                    String username, tdata;

                    // A missing key defaults to empty, and an empty value fails the check below.
                    username = myRefs.getString("username", "");
                    tdata = myRefs.getString("tdata", "");

                    // All three conditions must hold: username non-empty, accepted by
                    // MyObject.isEmailValid, and tdata non-empty. If any fails, the message is
                    // dropped with no activity, notification or vibration.
                    if (!username.isEmpty() && MyObject.isEmailValid(username) && !tdata.isEmpty()) {

                        // The task captures the stored username and tdata. The request URL is
                        // MyNetwork.apiUrl() followed by autologin.
                        mAuthTask = new AutoLoginTask(username, tdata);
                        try {
                            // execute(...).get() blocks this thread until doInBackground returns
                            // the reply, which is handed to onPostExecute here so the extra_*
                            // fields are set before they are read below (the main thread's own
                            // onPostExecute later sets the same values). Any exception from get()
                            // is swallowed, and the activity still starts.
                            mAuthTask.onPostExecute(mAuthTask.execute(MyNetwork.apiUrl() + "autologin").get());
                        } catch (Exception e) {
                            // continue without the login details
                        }

                        // The singleton receives the stored username and the region code from the
                        // login reply. The region code is null if this service instance has never
                        // seen a successful reply.
                        Singleton.getInstance().setGblStr(username);
                        Singleton.getInstance().setRegStr(extra_regioncode);

                        // A service has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is
                        // needed to start an activity from here.
                        Intent intent = new Intent(this, TabHomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // EXTRA_EMAIL carries the stored username, while EXTRA_USERNAME and
                        // EXTRA_PASSWORD carry the values from the server reply.
                        intent.putExtra(MyObject.EXTRA_EMAIL, username);
                        intent.putExtra(MyObject.EXTRA_USERNAME, extra_username);
                        intent.putExtra(MyObject.EXTRA_PASSWORD, extra_password);
                        // EXTRA_LOCKED is always true on this path.
                        intent.putExtra(MyObject.EXTRA_LOCKED, true);

                        // For a call, the sound extra names the tone for the launched activity.
                        // Each recognised ringtone mode is passed through unchanged.
                        if (title.equals("Incoming call")) {
                            switch (mode) {
                                // Example: mode cringtone puts sound=cringtone. The five cases
                                // after it follow the same pattern with their own names.
                                case "cringtone":
                                    intent.putExtra("sound", "cringtone");
                                    break;
                                case "dringtone":
                                    intent.putExtra("sound", "dringtone");
                                    break;
                                case "d3ringtone":
                                    intent.putExtra("sound", "d3ringtone");
                                    break;
                                case "eringtone":
                                    intent.putExtra("sound", "eringtone");
                                    break;
                                case "lringtone":
                                    intent.putExtra("sound", "lringtone");
                                    break;
                                case "tringtone":
                                    intent.putExtra("sound", "tringtone");
                                    break;
                                // mute is not passed as mute: it becomes sound=default.
                                case "mute":
                                    intent.putExtra("sound", "default");
                                    break;
                                // Any other call mode becomes oldringtone. For example, mode abc
                                // gives sound=oldringtone.
                                default:
                                    intent.putExtra("sound", "oldringtone");
                                    break;
                            }
                        } else if (title.equals("Incoming SMS")) {
                            // For an SMS, the seven recognised modes pass through unchanged and
                            // anything else becomes default.
                            switch (mode) {
                                // bsms maps to itself, like the six SMS cases that follow.
                                case "bsms":
                                    intent.putExtra("sound", "bsms");
                                    break;
                                case "esms":
                                    intent.putExtra("sound", "esms");
                                    break;
                                case "gsms":
                                    intent.putExtra("sound", "gsms");
                                    break;
                                case "lsms":
                                    intent.putExtra("sound", "lsms");
                                    break;
                                case "nsms":
                                    intent.putExtra("sound", "nsms");
                                    break;
                                case "tsms":
                                    intent.putExtra("sound", "tsms");
                                    break;
                                case "xsms":
                                    intent.putExtra("sound", "xsms");
                                    break;
                                // Unknown SMS modes, including the empty string, give
                                // sound=default.
                                default:
                                    intent.putExtra("sound", "default");
                                    break;
                            }
                        } else if (title.equals("New message from PelteVan")) {
                            // The third title always gets default. Any other title adds no sound
                            // extra at all.
                            intent.putExtra("sound", "default");
                        }

                        // The activity starts even when the login reply failed, carrying whatever
                        // the extra_* fields held at that moment.
                        this.startActivity(intent);

                        // The same 500 ms vibration as on the foreground path. Here it happens
                        // only when the credential check passed.
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(500);
                        }
                    }
                }
            } else {
                ((MyApplication) this.getApplication()).setDialNotice(false);

                // Path three, app in the background with the home activity still alive. The dial
                // notice is cleared and the same 1/2/3 display code is stored, then a system
                // notification is posted.
                if (title.equals("Incoming call")) {
                    ((MyApplication) this.getApplication()).setDisplayNotice(1);
                } else if (title.equals("Incoming SMS")) {
                    ((MyApplication) this.getApplication()).setDisplayNotice(2);
                } else {
                    ((MyApplication) this.getApplication()).setDisplayNotice(3);
                }

                // AutoSIP runs here as on the foreground path, before the notification is built.
                Foreground.get().tabHomeActivity.keypadFragment.AutoSIP();

                // Tapping the notification opens TabHomeActivity. CLEAR_TOP means that if an
                // instance is already in the task, the activities above it are finished and that
                // instance receives the intent.
                Intent intent = new Intent(this, TabHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
                // Every notification built below uses this same content intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                // Fetched once and shared by every branch below for channel creation and posting.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // From API 26 a notification must name a channel, so each case creates one. On
                // these versions the channel's sound and vibration settings take the place of the
                // builder's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // For a call, each known mode gets its own channel. The channel ID and name
                    // are the mode string itself, importance is high, and the sound is the raw
                    // resource of the same name.
                    if (title.equals("Incoming call")) {
                        Uri ring_uri;
                        NotificationCompat.Builder notificationBuilder;
                        NotificationChannel oChannel;

                        switch (mode) {
                            // Example: mode cringtone gives channel cringtone, sound
                            // R.raw.cringtone, and notification ID 1000.
                            case "cringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.cringtone);
                                // The builder targets the channel named by mode. setAutoCancel
                                // removes the notification when it is tapped.
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                // USAGE_ALARM makes the system treat the channel's sound as an
                                // alarm, so it follows alarm volume rather than notification
                                // volume.
                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                // IMPORTANCE_HIGH lets the notification make sound and appear as a
                                // heads-up. If a channel with this ID already exists, the system
                                // keeps the sound and vibration it was first created with, so the
                                // first message for a mode fixes its tone.
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                // The pattern lists off and on times in milliseconds, starting
                                // with a delay: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s,
                                // pause 1 s.
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                // The channel is created before notify so that it exists when the
                                // notification naming it is posted.
                                notificationManager.createNotificationChannel(oChannel);
                                // ID 1000 is shared by every tone-specific call and SMS
                                // notification, so a new one replaces any earlier notification
                                // still showing with that ID.
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as cringtone, using dringtone for the channel ID and name and
                            // for the raw resource.
                            case "dringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.dringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as cringtone, using d3ringtone for the channel and resource.
                            case "d3ringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.d3ringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as cringtone, using eringtone for the channel and resource.
                            case "eringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.eringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as cringtone, using lringtone for the channel and resource.
                            case "lringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.lringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as cringtone, using tringtone for the channel and resource.
                            case "tringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.tringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // mute does not silence the call. It plays the system default
                            // notification sound on default_channel at default importance and
                            // posts with ID 1001, so it does not replace a 1000 notification.
                            case "mute":
                                //mute uses the default notification tone
                                ring_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                notificationBuilder = new NotificationCompat.Builder(this, "default_channel")
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                // default_channel is shared with the SMS fallback and with every
                                // other title. Whichever of them first creates it fixes its sound,
                                // which is the default notification URI in all three cases.
                                oChannel = new NotificationChannel("default_channel", "Default RingTone", NotificationManager.IMPORTANCE_DEFAULT);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1001 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Unknown call modes, including the empty string, use ringtone_channel
                            // with R.raw.ringtone at high importance and ID 1000.
                            default:
                                //adding ringtone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.ringtone);
                                notificationBuilder = new NotificationCompat.Builder(this, "ringtone_channel")
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(ring_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                // ringtone_channel is used only by this fallback, under the
                                // visible name Phone RingTone.
                                oChannel = new NotificationChannel("ringtone_channel", "Phone RingTone", NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(ring_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                        }
                    } else if (title.equals("Incoming SMS")) {
                        Uri sms_uri;
                        NotificationCompat.Builder notificationBuilder;
                        NotificationChannel oChannel;

                        switch (mode) {
                            // Example: mode bsms gives channel bsms, sound R.raw.bsms, and ID
                            // 1000, replacing an earlier call notification that used 1000.
                            case "bsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.bsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using esms for the channel and resource.
                            case "esms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.esms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using gsms for the channel and resource.
                            case "gsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.gsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using lsms for the channel and resource.
                            case "lsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.lsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using nsms for the channel and resource.
                            case "nsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.nsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using tsms for the channel and resource.
                            case "tsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.tsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Same as bsms, using xsms for the channel and resource.
                            case "xsms":
                                //adding unique tone
                                sms_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.xsms);
                                notificationBuilder = new NotificationCompat.Builder(this, mode)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(sms_uri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel(mode, mode, NotificationManager.IMPORTANCE_HIGH);
                                oChannel.setSound(sms_uri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                                break;
                            // Unknown SMS modes fall back to default_channel with the system
                            // notification sound and ID 1001.
                            default:
                                //adding default SMS msg tone
                                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                notificationBuilder = new NotificationCompat.Builder(this, "default_channel")
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setSound(defaultSoundUri)
                                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                        .setContentIntent(pendingIntent);
                                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                                audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build();
                                oChannel = new NotificationChannel("default_channel", "Default RingTone", NotificationManager.IMPORTANCE_DEFAULT);
                                oChannel.setSound(defaultSoundUri, audioAttributes);
                                oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                                oChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(oChannel);
                                notificationManager.notify(1001 /* ID of notification */, notificationBuilder.build());
                                break;
                        }
                    } else {
                        //adding default msg tone
                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // Any title other than call or SMS posts on default_channel with the
                        // system notification sound. mode is ignored here.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default_channel")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setContentIntent(pendingIntent);
                        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build();
                        NotificationChannel oChannel = new NotificationChannel("default_channel", "Default RingTone", NotificationManager.IMPORTANCE_DEFAULT);
                        oChannel.setSound(defaultSoundUri, audioAttributes);
                        oChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                        oChannel.enableVibration(true);
                        notificationManager.createNotificationChannel(oChannel);
                        // ID 1001 is shared with the mute and SMS-fallback notifications, so a new
                        // one replaces whichever of them is still showing.
                        notificationManager.notify(1001 /* ID of notification */, notificationBuilder.build());
                    }
                } else {
                    // Before API 26 there are no channels, so only the sound URI is chosen. It
                    // starts as the system notification sound, which stays in place for titles
                    // other than call and SMS.
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Uri ring_uri = defaultSoundUri;
                    if (title.equals("Incoming call")) {
                        // The same mode-to-resource mapping as the channel path: known call modes
                        // pick their raw resource, mute picks the default sound, and anything else
                        // picks R.raw.ringtone.
                        switch (mode) {
                            case "cringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.cringtone);
                                break;
                            case "dringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.dringtone);
                                break;
                            case "d3ringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.d3ringtone);
                                break;
                            case "eringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.eringtone);
                                break;
                            case "lringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.lringtone);
                                break;
                            case "tringtone":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.tringtone);
                                break;
                            case "mute":
                                //mute uses the default notification tone
                                ring_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                break;
                            default:
                                //adding ringtone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.ringtone);
                                break;
                        }
                    } else if (title.equals("Incoming SMS")) {
                        // Known SMS modes pick their own raw resource. Any other mode keeps the
                        // system notification sound.
                        switch (mode) {
                            case "bsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.bsms);
                                break;
                            case "esms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.esms);
                                break;
                            case "gsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.gsms);
                                break;
                            case "lsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.lsms);
                                break;
                            case "nsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.nsms);
                                break;
                            case "tsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.tsms);
                                break;
                            case "xsms":
                                //adding unique tone
                                ring_uri = Uri.parse("android.resource://" + MyApplication.getContext().getPackageName() + "/" + R.raw.xsms);
                                break;
                            default:
                                //adding default SMS msg tone
                                ring_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                break;
                        }
                    }
                    // A builder with no channel. On these versions the sound and vibration pattern
                    // set here apply to the notification directly.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setSound(ring_uri)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setContentIntent(pendingIntent);
                    // Every notification before API 26 uses ID 1000, so each new one replaces the
                    // last. This differs from API 26 and later, where the default-sound cases use
                    // 1001.
                    notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
                }
            }
        }
    }
    /**
     * Sends a signed login request with the stored username and tdata. On a success reply it
     * writes the server's username, password and region code into the enclosing service's extra_*
     * fields. As an inner class it reaches those fields directly.
     */
    public class AutoLoginTask extends AsyncTask<String, Void, String> {

        /**
         * Both are fixed at construction and both go into the request body.
         */
        private final String username;
        private final String tdata;

        AutoLoginTask(String username, String tdata) {
            this.username = username;
            this.tdata = tdata;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL argument is used. Any others are ignored.
            String urlString = urls[0]; // URL to call
            JSONObject jsonObject = null;
            String server_key, timestamp;

            // timestamp comes from MyObject.getCurrentTimezoneOffset and is sent as time. sign is
            // MyObject.GenKey applied to timestamp followed by username, so both fields are built
            // from the same timestamp value.
            timestamp = MyObject.getCurrentTimezoneOffset();
            server_key = MyObject.GenKey(timestamp + username);

            // The value stored under key_language is rewritten in four cases: zh_TW becomes
            // zh-Hant, zh becomes zh-Hans, pt becomes pt-PT, and in becomes id. Any other value,
            // including the empty default, is sent unchanged.
            String lc = MyApplication.getContext().getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("key_language", "");
            if (lc.equals("zh_TW")){
                lc = "zh-Hant";
            } else if (lc.equals("zh")){
                lc = "zh-Hans";
            } else if(lc.equals("pt")){
                lc = "pt-PT";
            } else if(lc.equals("in")){
                lc = "id";
            }

            // Declared outside the try so that finally can disconnect it on every path.
            HttpURLConnection httpCon = null;
            try {
                // The body has five fields: username, time, sign, tdata and lc.
                jsonObject = new JSONObject();
                jsonObject.put("username", username);
                jsonObject.put("time", timestamp);
                jsonObject.put("sign", server_key);
                jsonObject.put("tdata", tdata);
                jsonObject.put("lc", lc);

                // makeRequest receives the method, the URL, a null third argument, the JSON
                // content type, and the body built from the object.
                httpCon = (HttpURLConnection) MyObject.makeRequest("POST", urlString, null, "application/json", MyObject.buildPostParameters(jsonObject));
                InputStream in;
                // Codes below 400 read the normal stream. Codes of 400 and above read the error
                // stream, so an error body is still returned and parsed like any other reply.
                if(httpCon.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST){
                    in = httpCon.getInputStream();
                }
                else{
                    in = httpCon.getErrorStream();
                }
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String inputLine;
                String response = "";
                // Lines are joined with no separator. A multi-line JSON reply stays parseable, but
                // the line breaks are lost.
                while ((inputLine = rd.readLine()) != null) {
                    response += inputLine;
                }
                return response;
            } catch (Exception ex) {
                // request failed, an empty response is returned
            } finally {
                // finally runs on both return paths, so the connection is closed after the body
                // has been read and also after a failure.
                if (httpCon != null) {
                    httpCon.disconnect();
                }
            }

            // Reached only after an exception. The empty text is not a JSON object, so parsing it
            // in onPostExecute throws and the extra_* fields are left as they were.
            return "";
        }

        @Override
        protected void onPostExecute(final String response) {
            JSONObject result;
            // Cleared before parsing, so the field is null even when the reply cannot be read.
            mAuthTask = null;
            // A null response skips parsing and leaves the extra_* fields unchanged.
            if (response != null) {
                try {
                    result = new JSONObject(response);
                    // getInt throws JSONException if success is missing or cannot be read as an
                    // int.
                    Integer returncode = result.getInt("success");
                    // success 0 logs the server's error_message, success 1 stores the three
                    // values, and any other number is ignored.
                    if (returncode == 0) {
                        Log.d(TAG, result.getString("error_message"));
                    } else if (returncode == 1) {
                        // Each getString throws if its key is missing. A throw partway through
                        // leaves the earlier assignments in place: a reply without regioncode
                        // updates username and password but keeps the old region code.
                        extra_username = result.getString("username");
                        extra_password = result.getString("password");
                        extra_regioncode = result.getString("regioncode");
                    }
                } catch (JSONException e) {
                    // Parse failures are only printed. The caller carries on and builds the intent
                    // from whatever the fields hold.
                    e.printStackTrace();
                }
            }
        }
    }
}
