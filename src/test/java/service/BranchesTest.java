package service;

import static org.junit.Assert.*;

import au.lorronia.EMLocalRequest;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class BranchesTest {
    @Rule
    public final AppHost.Backend backend = new AppHost.Backend(true);

    private static List<HashMap<String, String>> Load() {
        AtomicReference<List<HashMap<String, String>>> result = new AtomicReference<>();
        // The callback data is cast to a list of string maps; a null result would keep the wait
        // going until it times out.
        Branches._LoadNetworkData(AppHost.App(), (tag, data, error) -> result.set((List<HashMap<String, String>>) data));
        AppHost.Await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void loadsTheCompanysBranchesIntoTheTable() {
        List<HashMap<String, String>> branches = Load();
        assertEquals(2, branches.size());
        assertEquals("Matriz", branches.get(0).get("Nombre"));

        // The second load must update the stored rows rather than add new ones.
        Load();
        // Sorting on idSocursal fixes the row order, so index 1 is the second branch.
        List<HashMap<String, Object>> rows = EMLocalRequest._Load("Branches", "*", new String[0], "ORDER BY idSocursal");
        assertEquals("a later load keeps one row per branch", 2, rows.size());
        assertEquals("Av. Constitución 400, Monterrey", rows.get(1).get("Direccion"));
        assertEquals("101", rows.get(1).get("idSitio"));
        // The server's branch data carries Latitud, but the table has no such column, so the
        // stored row leaves it out.
        assertFalse("only the table's columns are kept", rows.get(0).containsKey("Latitud"));
    }
}
