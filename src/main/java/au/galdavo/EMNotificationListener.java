/*
 * Ensures the default notification channel exists and then passes each non-empty FCM data payload
 * to a subclass through OnNotificationReceived. The channel is created before that callback runs,
 * so a subclass can build its notification with _GetNotificationBuilder, which uses the same
 * channel id, and post it with _LaunchNotification.
 */
package au.galdavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import au.quatetia.EMDebug;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Servicio para escuchar las notificaciones Firebase en segundo plano.
 */
public abstract class EMNotificationListener extends FirebaseMessagingService
{
    public static final String _DEFAULT_CHANNEL_ID = "default";

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMgr != null)
        {
            // This runs on every message, ahead of the subclass callback, so the channel is always
            // in place before anything is posted to it.
            InitChannels(notMgr);
        }
        Map<String, String> MSG_DATA = message.getData();
        // Messages with an empty data map are not passed on, so the subclass sees only payloads
        // that carry data.
        if (MSG_DATA.size() > 0)
        {
            OnNotificationReceived(MSG_DATA);
        }
    }

    /**
     * Crea los canales para Android O
     *
     * @param NOT_MGR
     *            NotificationManager de la plataforma
     */
    private void InitChannels(final NotificationManager NOT_MGR)
    {
        // Notification channels exist only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        NotificationChannel defaultChannel = new NotificationChannel(_DEFAULT_CHANNEL_ID, "Default c", NotificationManager.IMPORTANCE_DEFAULT);

        defaultChannel.setDescription("Channel description");
        NOT_MGR.createNotificationChannel(defaultChannel);

    }

    public static Notification.Builder _GetNotificationBuilder(final Context CONTEXT)
    {
        Notification.Builder retVal;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Before O the sound is set on the builder; from O onward the builder is only bound to the
        // default channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            retVal = new Notification.Builder(CONTEXT).setSound(soundUri);
        }
        else
        {
            retVal = new Notification.Builder(CONTEXT, _DEFAULT_CHANNEL_ID).setChannelId(_DEFAULT_CHANNEL_ID);
        }

        return retVal;
    }

    /**
     * Lanza una notificación
     *
     * @param NOTIFICATION_ID
     *            Valor de la notificación
     * @param TAG
     *            de la notificación
     * @param CONTEXT
     *            Contexto de Android
     * @param notification
     *            Objeto de tipo notifcación
     */
    public static void _LaunchNotification(int NOTIFICATION_ID, final String TAG, final Context CONTEXT,
                                           final Notification notification)
    {
        final NotificationManager NOTIFICATION_MANAGER = (NotificationManager) CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager, the notification is logged as an error and dropped.
        if (NOTIFICATION_MANAGER == null)
        {
            EMDebug._E(EMNotificationListener.class.getName(), "No NotificationManager found!");
            return;
        }

        // A tag together with the id forms the key, so posting again with the same pair replaces
        // that notification.
        if (TAG != null)
        {
            NOTIFICATION_MANAGER.notify(TAG, NOTIFICATION_ID, notification);
        }
        else
        {
            NOTIFICATION_MANAGER.notify(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Método a implementar. Se llama para procesar los mensajes.
     * 
     * @param MSG_DATA
     *            Información del mensaje
     */
    protected abstract void OnNotificationReceived(Map<String, String> MSG_DATA);
}
