/*
 * Drives the whole app the way a device would. The boot broadcast is sent, and the run waits until
 * EMLocalRequest has a context, which shows the receiver has set up storage. Each service the
 * receiver started is then built with the intent it received and started. Next the launcher
 * activity is taken from the package manager, and its view tree is printed depth-first. Each
 * MapFragment is asked for its map so its markers and zoom can be printed. In finally, the started
 * services are destroyed and the server is stopped, even when a step fails.
 */
package host;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.lorronia.EMLocalRequest;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the app on Robolectric's device with the stand-in backend up.
 * BOOT_COMPLETED goes to the app as a device sends it, the services it starts are run, then the
 * manifest's launcher activity is opened and what its screen holds is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = AppHost.Boot();
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        try {
            AppHost.App().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The storage context being set is the sign that the boot receiver's work has reached
            // storage setup.
            AppHost.Await(() -> EMLocalRequest._GetContext() != null);
            // Each call takes the next recorded service intent, so the loop ends once every
            // started service has been taken.
            for (Intent started; (started = shadowOf(AppHost.App()).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // Runs onStartCommand with flags 0 and start id 1, as a first start.
                services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
                System.out.println("Service started: " + type.getName());
            }

            Intent launch = AppHost.App().getPackageManager().getLaunchIntentForPackage(AppHost.App().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // A condition that is true at once still idles the main looper once, so work posted
            // during setup runs before the screen is printed.
            AppHost.Await(() -> true);

            System.out.println("Screen: " + launcher.getName() + " \"" + screen.getTitle() + "\"");
            Print(screen.findViewById(android.R.id.content), "  ");
            for (Fragment fragment : screen.getFragmentManager().getFragments()) {
                if (!(fragment instanceof MapFragment)) continue;
                ((MapFragment) fragment).getMapAsync(map -> {
                    System.out.println("  Map: " + map.getMarkers().size() + " markers, zoom " + map.getCameraPosition().zoom);
                    for (Marker marker : map.getMarkers()) System.out.println("    marker at " + marker.getPosition());
                });
            }
            AppHost.Await(() -> true);
        } finally {
            for (ServiceController<? extends Service> service : services) service.destroy();
            server._Stop();
        }
    }

    private static void Print(View view, String indent) {
        // Views with no id, such as -1, have no resource entry, so a name is looked up only for
        // positive ids.
        String id = view.getId() > 0 ? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Children are printed depth-first, with two more spaces of indent at each level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
