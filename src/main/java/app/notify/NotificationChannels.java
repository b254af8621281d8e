/*
 * Declares the app's notification channels as enum constants and registers them with
 * NotificationManager on Android 8.0 and later; on earlier versions both methods do nothing.
 * createChannel registers one spec only when no channel with its id exists yet, and it also
 * applies the badge, vibration and light settings. createAllChannels walks every spec, creates the
 * missing ones and rewrites the name and description of existing ones. A null NotificationManager
 * makes either method return without doing anything.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.autoveloxitaliaplugin.R;

public class NotificationChannels {

    /**
     * The constructor always sets lightColor to 0 and vibrationPattern to null, so the constants
     * supply only the id, the two string resources, the importance and the badge flag.
     */
    public enum ChannelSpec {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true),
        UPDATE("update_channel", R.string.update_channel, R.string.update_channel_desc, NotificationManager.IMPORTANCE_DEFAULT, true);

        /**
         * NotificationManager keys channels by this id, so changing it registers a separate
         * channel instead of renaming the existing one.
         */
        private String channelId;
        private int titleRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        /**
         * A value of 0 means createChannel leaves lights disabled.
         */
        private int lightColor;
        /**
         * A null value means createChannel leaves vibration at the channel default.
         */
        private long[] vibrationPattern;

        ChannelSpec(String channelId, int titleRec, int descriptionRec, int importance, boolean showBadge) {
            this.channelId = channelId;
            this.titleRes = titleRec;
            this.descriptionRes = descriptionRec;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = 0;
            this.vibrationPattern = null;
        }

        public int getLightColor() {
            return lightColor;
        }

        /**
         * The resource is resolved at call time, so the text follows the context's current
         * configuration.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionRes);
        }

        public String getChannelId() {
            return channelId;
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }

    public static void createChannel(Context context, NotificationChannels.ChannelSpec spec) {
        // check device for Android Oreo (version 8.0 = API 26) or higher for use channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }

            NotificationChannel mChannel = manager.getNotificationChannel(spec.getChannelId());
            // An existing channel is left untouched, so a repeat call never changes settings that
            // are already registered.
            if (mChannel == null) {

                mChannel = new NotificationChannel(spec.getChannelId(), spec.getTitle(context), spec.getImportance());

                // set channel parameters
                mChannel.setDescription(spec.getDescription(context));
                mChannel.setShowBadge(spec.isShowBadge());

                // Vibration is turned on only when a pattern is supplied.
                if (spec.getVibrationPattern() != null) {
                    mChannel.setVibrationPattern(spec.getVibrationPattern());
                    mChannel.enableVibration(true);
                }

                // set light
                if (spec.getLightColor() != 0) {
                    mChannel.enableLights(true);
                    mChannel.setLightColor(spec.getLightColor());
                }

                manager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Runs every spec through the same system lookup that createChannel uses, so it is safe to
     * call more than once.
     */
    public static void createAllChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }

            for (NotificationChannels.ChannelSpec spec : NotificationChannels.ChannelSpec.values()) {

                NotificationChannel mChannel = manager.getNotificationChannel(spec.getChannelId());

                // A new channel created here gets only its title, importance and description; the
                // badge, vibration and light settings are not applied on this path.
                if (mChannel == null) {

                    mChannel = new NotificationChannel(spec.getChannelId(), spec.getTitle(context),
                            spec.getImportance());

                    // set channel parameters
                    mChannel.setDescription(spec.getDescription(context));
                    manager.createNotificationChannel(mChannel);
                } else {
                    // Only the name and description are set on an existing channel before it is
                    // registered again.
                    mChannel.setName(spec.getTitle(context));
                    mChannel.setDescription(spec.getDescription(context));
                    // the returned channel is a copy; re-registering it applies the new name and description
                    manager.createNotificationChannel(mChannel);
                }
            }
        }
    }
}
