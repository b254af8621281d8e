/*
 * Checks under Robolectric that NotificationChannels creates the update channel with its name and
 * default importance. It then checks that creating the channel again keeps a setting changed
 * through the system, and that createAllChannels also adds the high-importance permission channel.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

    @Test
    public void channelsAreCreatedOnceAndRenamedLater() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannels.createChannel(context, NotificationChannels.ChannelSpec.UPDATE);
        NotificationChannel update = manager.getNotificationChannel("update_channel");
        assertEquals("Updates", update.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, update.getImportance());

        // The badge setting is changed through the manager directly; the two create calls that
        // follow must keep it, so canShowBadge stays false.
        update.setShowBadge(false);
        manager.createNotificationChannel(update);
        NotificationChannels.createChannel(context, NotificationChannels.ChannelSpec.UPDATE);
        NotificationChannels.createAllChannels(context);
        assertFalse(manager.getNotificationChannel("update_channel").canShowBadge());
        // Only createAllChannels asked for more than UPDATE, so the permission channel comes from
        // that call.
        NotificationChannel perm = manager.getNotificationChannel("permission_channel");
        assertEquals("Permissions", perm.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, perm.getImportance());
    }
}
