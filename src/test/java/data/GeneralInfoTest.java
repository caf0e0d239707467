package data;

import static org.junit.Assert.*;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;


@RunWith(RobolectricTestRunner.class)
public class GeneralInfoTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(false);

    /**
     * The callback marks the login as ended on success or failure alike, so the wait never depends
     * on the outcome.
     */
    private static void LoginAs(String user, String password) {
        AtomicBoolean ended = new AtomicBoolean();
        GeneralInfo._LoginUserV2(user, password, null, null, false, (tag, result, error) -> ended.set(true));
        AppHost.Await(ended::get);
    }

    @Test
    public void loginStoresTheUserAndARefreshUsesTheStoredCredentials() {
        HashMap<String, String> user = AppHost.Login();
        assertEquals("15", user.get("idUser"));
        assertEquals("3", user.get("idCompany"));

        // With null user and password the stored credentials are reused; the same user comes back
        // with a new token.
        LoginAs(null, null);
        HashMap<String, String> refreshed = GeneralInfo._GetUserInfo();
        assertEquals("15", refreshed.get("idUser"));
        assertNotEquals(user.get("Token"), refreshed.get("Token"));

        LoginAs("campo", "mala");
        assertEquals("a refused login keeps the stored user", refreshed, GeneralInfo._GetUserInfo());
    }

    @Test
    public void datesTakeTheRegistroForms() throws Exception {
        TimeZone local = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            // Mexico City is six hours behind UTC at this instant, so midnight UTC with 123 ms
            // becomes 18:00:00 on the previous day, with the milliseconds dropped.
            Date instant = new Date(1767225600123L);
            String universal = GeneralInfo._FormatUniversalDate(instant);
            assertEquals("2026-01-01 00:00:00.123+0000", universal);
            assertEquals("31/12/2025 18:00:00", GeneralInfo._UniversalDateToLocal(universal));
            // The ISO form ending in Z must parse to the same local string as the +0000 form.
            assertEquals("31/12/2025 18:00:00", GeneralInfo._UniversalDateToLocal("2026-01-01T00:00:00.123Z"));
            // The Date overload gives an ISO UTC string with milliseconds, not a local time.
            assertEquals("2026-01-01T00:00:00.123Z", GeneralInfo._UniversalDateToLocal(instant));
            // A date one millisecond later must sort after the first, so the strings compare in
            // time order.
            assertTrue(GeneralInfo._UniversalDateToLocal(instant).compareTo(GeneralInfo._UniversalDateToLocal(new Date(instant.getTime() + 1))) < 0);
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
