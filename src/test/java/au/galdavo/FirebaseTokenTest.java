/*
 * Checks the push-token flow against a local backend. A refresh event runs the listener service,
 * and the intent it starts is replayed into the token manager so the new token is saved beside the
 * previous one. Host screens then upload that token with their own parameters, the previous token
 * and the device IMEI. They do so only once READ_PHONE_STATE is granted, and only once per token.
 * setUp resets the manager's static upload flag and seeds a known previous token, so each test
 * starts from the same state.
 */
package au.galdavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import au.alrevo.EMIImeiFirebase;
import au.alrevo.EMIMEIFirebaseController;
import au.alrevo.EMViewController;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BackendServer;


@RunWith(RobolectricTestRunner.class)
public class FirebaseTokenTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);

    /**
     * Each screen passes a different idUsuario (15 or 16), so an upload seen on the backend shows
     * which screen sent it.
     */
    private static HashMap<String, Object> Params(String idUser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("idUsuario", idUser);
        return params;
    }

    /** A host screen that uploads the token with the user's id. */
    public static class TokenScreen extends EMViewController implements EMIFirebase {
        @Override
        public HashMap<String, Object> _GetTokenParams() {
            return Params("15");
        }
    }

    /** A host screen that uploads the token once phone-state access is granted. */
    public static class ImeiTokenScreen extends EMIMEIFirebaseController implements EMIImeiFirebase {
        @Override
        public HashMap<String, Object> _GetTokenParams() {
            return Params("16");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Statics outlive a single test, so the manager's upload flag is set back to false by
        // reflection and each test begins with no upload marked in progress.
        AppHost.SetStatic(EMTokenManager.class, "__UPLOADING_TOKEN", false);
        // Fixed IMEI that every uploaded IMEI field is compared with.
        shadowOf(AppHost.App().getSystemService(TelephonyManager.class)).setImei("356938035643809");
        // Seeds the previous token; after a refresh it must come back both as the last saved token
        // and as TokenAnterior in the upload.
        PreferenceManager.getDefaultSharedPreferences(AppHost.App()).edit().putString("GCM_TOKEN", "anterior").commit();
    }

    /** The refresh event, as Firebase delivers it: the listener hands on to the token manager. */
    private static void RefreshToken() {
        Robolectric.buildService(EMRefreshListener.class).create().startCommand(0, 1);
        // Robolectric only records services started from another service, so the intent the
        // listener started is taken, checked to target the token manager, then run by hand.
        Intent next = shadowOf(AppHost.App()).getNextStartedService();
        assertEquals(EMTokenManager.class.getName(), next.getComponent().getClassName());
        Robolectric.buildService(EMTokenManager.class, next).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Polls until the saved token matches Firebase's current one, since the save may not be
        // done when startCommand returns.
        AppHost.Await(() -> token.equals(EMTokenManager._GetSavedToken(AppHost.App())));
    }

    @Test
    public void refreshedTokenIsStoredAndUploadedWithTheScreensParams() {
        RefreshToken();
        assertEquals("anterior", EMTokenManager._GetLastSavedToken(AppHost.App()));

        // Phone state is granted before the screen starts, so the IMEI can be read for the upload.
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(TokenScreen.class).setup();
        AppHost.Await(() -> !backend.server._tokens.isEmpty());
        Map<String, Object> sent = backend.server._tokens.get(0);
        assertEquals("15", sent.get("idUsuario"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get("Token"));
        assertEquals("anterior", sent.get("TokenAnterior"));
        assertEquals("356938035643809", sent.get("IMEI"));
        // The upload counts as done only once TOKEN_UPLOADED is stored; the second screen below
        // relies on that flag.
        AppHost.Await(() -> PreferenceManager.getDefaultSharedPreferences(AppHost.App()).getBoolean("TOKEN_UPLOADED", false));

        Robolectric.buildActivity(TokenScreen.class).setup();
        // Runs pending work so a second upload, if one were made, would already show on the
        // backend.
        AppHost.Await(() -> true);
        assertEquals("an uploaded token is not sent again", 1, backend.server._tokens.size());
    }

    @Test
    public void anUnreadableReplyEndsTheUploadSoTheNextOneIsSent() throws Exception {
        backend.server._Stop();
        // The regular backend is stopped so this server can take its port and answer with a
        // TokenResult the manager cannot read as a result.
        HttpServer server = HttpServer.create(new InetSocketAddress(BackendServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"TokenResult\":\"sin registro\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AtomicInteger ended = new AtomicInteger();
            EMTokenManager._UploadToken(AppHost.App(), Params("15"), (id, result, error) -> ended.incrementAndGet());
            AppHost.Await(() -> ended.get() == 1);
            // This second upload can only end if the first one's unreadable reply cleared its
            // in-progress state; otherwise the count never reaches 2.
            EMTokenManager._UploadToken(AppHost.App(), Params("15"), (id, result, error) -> ended.incrementAndGet());
            AppHost.Await(() -> ended.get() == 2);
        } finally {
            // Stopped in finally so the port is freed even when an Await fails.
            server.stop(0);
        }
    }

    @Test
    public void withoutTheDeviceIdNothingIsUploaded() throws Exception {
        // READ_PHONE_STATE is never granted in this test, so the IMEI cannot be read.
        RefreshToken();
        Robolectric.buildActivity(TokenScreen.class).setup();
        // The sleep gives any upload time to reach the backend before the empty check.
        Thread.sleep(300);
        AppHost.Await(() -> true);
        assertTrue(backend.server._tokens.isEmpty());
    }

    @Test
    public void imeiScreenUploadsOnceThePhoneStateIsGranted() {
        RefreshToken();
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The upload comes only after the grant above, and id 16 shows this screen sent it, not
        // TokenScreen.
        Robolectric.buildActivity(ImeiTokenScreen.class).setup();
        AppHost.Await(() -> !backend.server._tokens.isEmpty());
        assertEquals("16", backend.server._tokens.get(0).get("idUsuario"));
        assertEquals("356938035643809", backend.server._tokens.get(0).get("IMEI"));
    }
}
