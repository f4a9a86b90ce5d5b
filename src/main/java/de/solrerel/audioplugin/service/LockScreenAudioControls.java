/*
 * Builds and posts the media notification for the playback service and keeps that service in the
 * foreground. The constructor reads the notification id, the channel name and the app label from
 * the package's resources into static fields, and falls back to built-in defaults.
 * updateNotification reads the shared MediaMetaData singleton and rebuilds a MediaStyle
 * notification with a play or pause button. Its PendingIntents start PluginExecutor with an
 * AudioAction string, and the method posts the notification and calls startForeground. destroy
 * cancels the notification and resets the stored state, so the next update always rebuilds.
 */
package de.solrerel.audioplugin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.AudioPlayerPlugin;

public class LockScreenAudioControls {
    private static final String TAG = "LockScreenAudioCtls";
    private static final String MAIN_ACTION = "ACTION MAIN";
    /**
     * Static, so isInit reports across instances; each constructor resets it to false and each
     * posted notification sets it to true.
     */
    private static boolean init;

    /**
     * The last state a notification was built for. It starts as onKillService, so the first play
     * or stop never matches and always builds.
     */
    private AudioAction audioState;

    // notification info
    public static String CHANNEL_NAME;
    /**
     * Used both as the notify id and the foreground id, so the foreground notification and the
     * posted one are the same entry and each later notify replaces it.
     */
    public static int NOTIFICATION_ID;
    public static String NOTIFICATION_NAME;

    // notification elements
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private PendingIntent pendingStopIntent;
    private PendingIntent pendingResumeIntent;

    private PluginExecutor service;

    public LockScreenAudioControls(PluginExecutor service) {
        this.service = service;
        init = false;
        String channelName = "NDR Player";
        String notificationName = "NDR APP";
        int notificationId = 101;
        // A failed lookup leaves the remaining defaults in place; values read before the failure
        // stay in the locals and are still copied below.
        try {
            String pkgName = service.getPackageName();
            PackageManager pm = service.getPackageManager();
            pm.getPackageInfo(pkgName, 0);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

            Resources res = service.getResources();
            // getIdentifier returns 0 for a missing integer resource, and getInteger(0) then
            // throws Resources.NotFoundException, which is caught below.
            int idResource = res.getIdentifier("NOTIFICATION_ID", "integer", pkgName);
            notificationId = res.getInteger(idResource);
            channelName = res.getString(res.getIdentifier("media_channel_name", "string", pkgName));
            // labelRes is the resource id of the application's label.
            notificationName = res.getString(applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.e(TAG, "LockScreenAudioControls: can not read Notification id", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "LockScreenAudioControls, NullPointer: " + e.getMessage());
        }
        // The static fields are assigned after the try, so they always get a value, either read or
        // default.
        NOTIFICATION_ID = notificationId;
        CHANNEL_NAME = channelName;
        NOTIFICATION_NAME = notificationName;
        audioState = AudioAction.onKillService;
        imageIdentifier = "";
        Log.d(TAG, toLog());
    }

    private String imageIdentifier;

    /**
     * Rebuilds and reposts the notification unless nothing visible changed. For example, a stop
     * after a play with the same cover rebuilds because the state differs, while a second play
     * with the same cover returns early.
     */
    public void updateNotification(AudioAction state) {
        MediaMetaData mediaMetaData = MediaMetaData.getInstance();
        // Without a stream URL no notification is posted and the service is not moved to the
        // foreground.
        if (mediaMetaData.getUrl().isEmpty()) {
            return;
        }

        // imageIdentifier is overwritten before the comparison, so prev holds the cover from the
        // last call. The getter never returns an empty name, so the initial empty value never
        // matches.
        String prev = imageIdentifier;
        imageIdentifier = mediaMetaData.getImageIdentifier();
        if (mediaMetaData.getImageIdentifier().equals(prev)) {
            // The rebuild is skipped only when both the cover and the state are unchanged.
            if (audioState.equals(state)) {
                return;
            }

        }

        //create an instance of the Notification Manager

        Log.d(TAG, toLog());
        Log.d(TAG, "Build.VERSION " + Build.VERSION.SDK_INT);

        Log.d(TAG, state.name() + " updateNotification() called with: " + mediaMetaData.toString());
        // Building also writes state into audioState, which the next call compares against.
        Notification first = setupNotificationMediaStyle(state);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, first);
        // On Android O and later the notification's channel id must name an existing channel;
        // calling this again with the same id does not create a second channel.
        createNotificationChannel(notificationManager);
        // Run as foreground service
        service.startForeground(NOTIFICATION_ID, first);
        init = true;
    }

    /**
     * Runs only on Android O and later, where channels exist; CHANNEL_NAME serves as the channel
     * id and NOTIFICATION_NAME as its visible name.
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without a sound.
            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(CHANNEL_NAME, NOTIFICATION_NAME, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
            if (!notificationManager.areNotificationsEnabled()) {
                Log.w(TAG, "notificationManager.areNotificationsEnabled() computer says NO!");
            }
        }

    }

    public static boolean isInit() {
        return init;
    }

    /**
     * Called for onKillService. When nothing was posted since construction or the last destroy,
     * notificationManager may be null, so it is fetched first.
     */
    public void destroy() {
        Log.d(TAG, "destroy:");
        try {
            if (!init) {
                notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                notificationManager.cancelAll();
                notificationManager.cancel(NOTIFICATION_ID);
                notificationManager = null;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "destroy:", e);
        }
        // Resetting audioState makes the next updateNotification rebuild even for the same cover
        // and state.
        init = false;
        audioState = AudioAction.onKillService;
    }

    private Notification setupNotification(AudioAction state) {
        setupPendingIntents();
        MediaMetaData metaData = MediaMetaData.getInstance();

        Bitmap coverImage = getBitmap(metaData.getImageIdentifier());
        String title = metaData.getTitle();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_ID + "");
        notificationBuilder.setChannelId(CHANNEL_NAME);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(getImageIdFromResources("ic_ndr_small"));
        notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(coverImage, 128, 128, false));
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setDeleteIntent(pendingStopIntent);

        notificationBuilder.setContentIntent(pendingIntent);
        if (!audioState.equals(state)) {
            switch (state) {
                case ntfnPlay:
                case play:

                    addActionToNotification(notificationBuilder, "pause", "pause", pendingStopIntent);
                    break;
                case ntfnStop:
                case stop:

                    addActionToNotification(notificationBuilder, "play", "play", pendingResumeIntent);
                    break;
                default:
                    break;
            }

        }
        audioState = state;
        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle()
                .setBigContentTitle(title);
        notificationBuilder.setStyle(notificationStyle);
        return notificationBuilder.build();
    }

    /**
     * Builds from the current MediaMetaData: the title and color come from it, the cover from the
     * drawable named by its image identifier, and the tap and delete intents from
     * setupPendingIntents.
     */
    private Notification setupNotificationMediaStyle(AudioAction state) {
        setupPendingIntents();
        MediaMetaData metaData = MediaMetaData.getInstance();

        Bitmap coverImage = getBitmap(metaData.getImageIdentifier());
        String title = metaData.getTitle();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_ID + "");
        notificationBuilder.setChannelId(CHANNEL_NAME);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(getImageIdFromResources("ic_ndr_small"));
        notificationBuilder.setLargeIcon(coverImage);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setDeleteIntent(pendingStopIntent);
        notificationBuilder.setContentIntent(pendingIntent);
        // getColorParsed throws IllegalArgumentException for a color string that Color.parseColor
        // cannot read.
        notificationBuilder.setColor(metaData.getColorParsed());
        // PRIORITY_MAX ranks the notification high on devices without channels; from Android O the
        // channel's importance applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        notificationBuilder.setStyle(mediaStyle);

        // Every rebuild, also one for a new image in the same state, gets its button.
        switch (state) {
            // While playing, the button is pause and fires the ntfnStop intent; while stopped, it
            // is play and fires ntfnPlay.
            case ntfnPlay:
            case play:
                addActionToNotification(notificationBuilder, "pause", "pause", pendingStopIntent);
                // The button added just above is the only action, index 0, so the compact view
                // shows exactly that button.
                mediaStyle.setShowActionsInCompactView(0);
                break;
            case ntfnStop:
            case stop:
                addActionToNotification(notificationBuilder, "play", "play", pendingResumeIntent);
                mediaStyle.setShowActionsInCompactView(0);
                break;
            // Any other state posts a notification without a button.
            default:
                break;
        }
        // The stored state lets updateNotification skip a rebuild when nothing changed.
        audioState = state;
        return notificationBuilder.build();
    }

    /**
     * Looks up the string notification_<titleResource> and the drawable
     * notification_btn_<iconName>, so for pause these are notification_pause and
     * notification_btn_pause. A string id of 0 makes getString throw Resources.NotFoundException.
     */
    private void addActionToNotification(NotificationCompat.Builder notificationBuilder, String iconName, String titleResource, PendingIntent intent) {
        String resourceTitle = "notification_" + titleResource;
        String resourceIcon = "notification_btn_" + iconName;
        int titleId = getResourceId(resourceTitle, "string");
        String title = service.getString(titleId);
        int iconId = getResourceId(resourceIcon, "drawable");
        Log.d(TAG, "addActionToNotification() called with: iconName = [" + iconName + "], titleResource = [" + titleResource + "], intent = [" + intent + "] id \n\t" + resourceTitle + "\n\t" + resourceIcon + "\t" + iconId);
        notificationBuilder.addAction(iconId, title, intent);
    }

    /**
     * Recreated on every build. FLAG_ACTIVITY_SINGLE_TOP makes a tap reuse the activity already on
     * top instead of stacking a new copy.
     */
    private void setupPendingIntents() {
        Intent activityIntent = new Intent(service, AudioPlayerPlugin.getActivityClassName());
        activityIntent.setAction(MAIN_ACTION);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        pendingIntent = PendingIntent.getActivity(service, 0, activityIntent, 0);
        pendingStopIntent = createPendingIntent(AudioAction.ntfnStop.ACTION);
        pendingResumeIntent = createPendingIntent(AudioAction.ntfnPlay.ACTION);
    }

    /**
     * Both button intents use request code 0, but their actions differ, so the system keeps them
     * as separate PendingIntents. A tap starts PluginExecutor, whose onStartCommand turns the
     * action back into an AudioAction.
     */
    private PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(service, PluginExecutor.class);
        intent.setAction(action);
        return PendingIntent.getService(service, 0, intent, 0);
    }

    private Bitmap getBitmap(String imageIdentifier) {
        int imageIdFromResources = getImageIdFromResources(imageIdentifier);
        return BitmapFactory.decodeResource(service.getResources(), imageIdFromResources);
    }

    /**
     * getIdentifier returns 0 for an unknown name, which switches to the MediaMetaData.Default
     * drawable; if that is missing too, 0 is returned.
     */
    private int getImageIdFromResources(String imageIdentifier) {
        int id = getResourceId(imageIdentifier, "drawable");
        if (id == 0) {
            id = getResourceId(MediaMetaData.Default.imageIdentifier, "drawable");
            Log.d(TAG, "getImageIdFromResources() called with: imageIdentifier = [" + imageIdentifier + "] FAILED, use fallback " + id);
        } else {
            Log.d(TAG, "getImageIdFromResources() called with: imageIdentifier = [" + imageIdentifier + "] SUCCESS " + id);
        }
        return id;
    }

    /**
     * Looks up a resource by name in the app's own package.
     */
    private int getResourceId(String resName, String type) {
        return service.getResources().getIdentifier(resName, type, service.getPackageName());
    }

    private String toLog() {
        return "The notification ID is: " + NOTIFICATION_ID + ", Name is: " + NOTIFICATION_NAME + ", Channel is: " + CHANNEL_NAME;
    }
}
