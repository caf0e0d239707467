/*
 * Checks that the notification listener turns an incoming intent's extras into a data map and
 * hands it to the host subclass. Notifications built with its helpers must land on the default
 * channel, which must exist by then. The Listener subclass records every map it gets and posts
 * each one as notification 7 under the message's tag.
 */
package au.galdavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    /** The host app's listener: it shows each message it is handed. */
    public static class Listener extends EMNotificationListener {
        /**
         * Static because Robolectric builds a new service instance for each message; the test
         * clears it first, since it survives between tests.
         */
        static final List<Map<String, String>> RECEIVED = new ArrayList<>();

        @Override
        protected void OnNotificationReceived(Map<String, String> data) {
            RECEIVED.add(data);
            // No channel is set here; the shown notification's channel id proves the builder
            // supplies the default one.
            Notification notification = _GetNotificationBuilder(this).setContentTitle(data.get("titulo")).build();
            _LaunchNotification(7, data.get("tag"), this, notification);
        }
    }

    @Test
    public void dataMessagesAreHandedOnAndShownOnTheDefaultChannel() {
        Listener.RECEIVED.clear();
        Intent message = new Intent(AppHost.App(), Listener.class).putExtra("titulo", "Nueva orden").putExtra("tag", "ordenes");
        Robolectric.buildService(Listener.class, message).create().startCommand(0, 1);

        NotificationManager manager = AppHost.App().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(EMNotificationListener._DEFAULT_CHANNEL_ID));
        assertEquals("Nueva orden", Listener.RECEIVED.get(0).get("titulo"));
        Notification shown = shadowOf(manager).getNotification("ordenes", 7);
        assertEquals(EMNotificationListener._DEFAULT_CHANNEL_ID, shown.getChannelId());

        // A message with no tag is posted under a null tag, still with id 7.
        Robolectric.buildService(Listener.class, new Intent(AppHost.App(), Listener.class).putExtra("titulo", "Sin etiqueta")).create().startCommand(0, 1);
        assertEquals("Sin etiqueta", shadowOf(shadowOf(manager).getNotification(null, 7)).getContentTitle());

        // The two earlier messages carried extras; this third has none, so the count must stay at
        // two.
        Robolectric.buildService(Listener.class, new Intent(AppHost.App(), Listener.class)).create().startCommand(0, 1);
        assertEquals("a message without data is not handed on", 2, Listener.RECEIVED.size());
    }
}
