/*
 * Runs EMViewController under Robolectric through a screen whose back navigation can be switched
 * off and which records rotations. One test covers the helpers: the toast, showing and hiding the
 * soft keyboard, starting a screen with extras and the internet check. The other checks that back
 * and the home item obey ShouldGoBack and that a configuration change reaches WillRototate.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EMViewControllerTest {

    /** A host screen that may refuse to go back and watches rotations. */
    public static class Screen extends EMViewController {
        /**
         * mayGoBack is what ShouldGoBack answers, and rotatedTo stays -1 until WillRototate is
         * called.
         */
        boolean mayGoBack = true;
        int rotatedTo = -1;

        @Override
        protected boolean ShouldGoBack() {
            return mayGoBack;
        }

        @Override
        protected void WillRototate(int newOrientation) {
            rotatedTo = newOrientation;
        }
    }

    /**
     * Installs a NetworkInfo of the given type whose state and detailed state are both CONNECTED
     * or both DISCONNECTED, replacing the one the ConnectivityManager shadow held before.
     */
    private static void Network(int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(AppHost.App().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    @Test
    public void helpersToastKeyboardPresentAndInternet() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen._ShowToastMessage("Guardado");
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());

        EditText field = new EditText(screen);
        screen.setContentView(field);
        InputMethodManager keyboard = screen.getSystemService(InputMethodManager.class);
        // Showing the keyboard for the field focuses it and makes soft input visible; the field is
        // set as the current focus before HideSoftKeyboard is called.
        screen.ShowSoftKeyboard(field);
        assertTrue(field.isFocused());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(screen).setCurrentFocus(field);
        screen.HideSoftKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        HashMap<String, Object> extras = new HashMap<>();
        HashMap<String, String> filter = new HashMap<>();
        filter.put("zona", "norte");
        extras.put("ID", "7");
        extras.put("filtro", filter);
        // The String extra arrives as a string extra, and the HashMap extra arrives as a
        // serializable equal to the one passed in.
        screen._PresentViewController(Screen.class, extras);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("ID"));
        assertEquals(filter, next.getSerializableExtra("filtro"));

        // With Wi-Fi and mobile both disconnected there is no internet; connecting mobile alone is
        // enough.
        Network(ConnectivityManager.TYPE_WIFI, false);
        Network(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(screen._IsInternetConnectionAvailable());
        Network(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(screen._IsInternetConnectionAvailable());
        // Removing the mobile info while Wi-Fi is still disconnected must give false, not fail.
        shadowOf(AppHost.App().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse("a device without a mobile radio", screen._IsInternetConnectionAvailable());
    }

    @Test
    public void backNavigationAsksShouldGoBackAndRotationIsAnnounced() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.mayGoBack = false;
        // With mayGoBack false, back leaves the screen open, and the home item is still reported
        // as handled.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue("the item is consumed", screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(landscape);
        // The recorded orientation is compared with the resources' configuration after the change,
        // not with the landscape value that was passed in.
        assertEquals(screen.getResources().getConfiguration().orientation, screen.rotatedTo);

        screen.mayGoBack = true;
        // With mayGoBack true, the home item is not consumed, and back finishes the screen.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
