/*
 * Exercises the local SQLite helper EMLocalRequest. Tables are created from a name-to-type map or
 * from column definitions. Rows are saved with only the chosen columns, loaded with column lists
 * and WHERE clauses, updated by key, and cleared. An existing table gains new columns after a
 * restart. Before each test, setUp restarts the process state and calls _Setup again, because
 * Restart nulls the helper's static database handles and context and empties its list of created
 * tables.
 */
package au.lorronia;

import static org.junit.Assert.*;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMLocalRequestTest {
    @Before
    public void setUp() throws Exception {
        AppHost.Restart();
        EMLocalRequest._Setup(AppHost.App());
    }

    /**
     * Builds a row from alternating key and value arguments. For example, Row("id", 1, "nombre",
     * "Ana") gives {id=1, nombre=Ana}. An odd argument count runs past the end of the array at
     * pairs[i + 1].
     */
    private static HashMap<String, Object> Row(Object... pairs) {
        HashMap<String, Object> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    @Test
    public void savesLoadsUpdatesAndClears() {
        // _Setup must have created the database file named protech.
        assertTrue(AppHost.App().getDatabasePath("protech").exists());
        HashMap<String, String> columns = new HashMap<>();
        columns.put("id", "INTEGER PRIMARY KEY");
        columns.put("nombre", "TEXT");
        columns.put("foto", "BLOB");
        EMLocalRequest._CreateTable("Personas", columns);

        HashMap<String, Object> ana = Row("id", 1, "nombre", "Ana", "foto", new byte[]{7}, "ajeno", "x");
        List<HashMap<String, Object>> rows = new ArrayList<>(Arrays.asList(ana, Row("id", 2, "nombre", "Beto", "foto", null, "ajeno", "y")));
        // Only the three listed columns are written, so the extra key "ajeno" is not saved, and
        // the caller's map must still hold it afterwards.
        assertTrue(EMLocalRequest._Save("Personas", rows, new String[]{"id", "nombre", "foto"}));
        assertTrue("the caller's row is left as it was", ana.containsKey("ajeno"));

        List<HashMap<String, Object>> all = EMLocalRequest._Load("Personas");
        assertEquals(2, all.size());
        assertArrayEquals(new byte[]{7}, (byte[]) all.get(0).get("foto"));
        // The integer id is read back as the string "1", while the BLOB column comes back as a
        // byte array.
        assertEquals("1", all.get(0).get("id"));
        assertEquals("Beto", EMLocalRequest._Load("Personas", "nombre", "WHERE id = 2", new String[0]).get(0).get("nombre"));
        // An empty column string still loads a row; only Beto's row has a null foto, so one row
        // matches.
        assertEquals(1, EMLocalRequest._Load("Personas", "", new String[]{"id", "nombre"}, "WHERE foto IS NULL").size());
        // A query that matches no row gives null rather than an empty list.
        assertNull(EMLocalRequest._Load("Personas", new String[]{"nombre"}, "WHERE id = 3"));

        List<HashMap<String, Object>> change = new ArrayList<>(Arrays.asList(Row("id", 2, "nombre", "Beatriz", "foto", new byte[]{9})));
        // Rows are matched on id, and only nombre is in the set list, so the new foto bytes in the
        // change row are ignored.
        EMLocalRequest._UpdateTable("Personas", "id", change, new String[]{"nombre"});
        HashMap<String, Object> beto = EMLocalRequest._Load("Personas", "*", "WHERE id = 2", new String[0]).get(0);
        assertEquals("Beatriz", beto.get("nombre"));
        assertNull("only the fields to set change", beto.get("foto"));

        List<String> dropped = new ArrayList<>();
        // Every table the helper created is dropped and its name is added to the list; Personas is
        // the only one because Restart emptied allCreatedTables.
        assertTrue(EMLocalRequest._Clear(dropped));
        assertEquals(Arrays.asList("Personas"), dropped);
        assertNull(EMLocalRequest._Load("Personas"));
    }

    @Test
    public void existingTablesGainNewColumnsAndDroppedOnesAreMadeAgain() throws Exception {
        EMLocalRequest._CreateTable("Notas", new String[]{"id INTEGER PRIMARY KEY", "texto TEXT"});
        EMLocalRequest._Perform("INSERT INTO Notas (texto) VALUES ('primera')");

        AppHost.Restart();
        EMLocalRequest._Setup(AppHost.App());
        // After a restart, asking again for the same table with an extra autor column adds that
        // column and keeps the existing row.
        EMLocalRequest._CreateTable("Notas", new String[]{"id INTEGER PRIMARY KEY", "texto TEXT", "autor TEXT"});
        List<HashMap<String, Object>> rows = new ArrayList<>(Arrays.asList(Row("texto", "segunda", "autor", "Ana")));
        // A null column list saves every key of the row; id is left out, so SQLite assigns it.
        EMLocalRequest._Save("Notas", rows, null);
        assertEquals(2, EMLocalRequest._Load("Notas", "texto, autor").size());
        assertEquals("Ana", EMLocalRequest._Load("Notas", "autor", "WHERE autor IS NOT NULL", new String[0]).get(0).get("autor"));

        assertTrue(EMLocalRequest._Perform("DROP TABLE IF EXISTS Notas"));
        EMLocalRequest._CreateTable("Notas", new String[]{"id INTEGER PRIMARY KEY", "texto TEXT"});
        // The table was dropped outside the helper, so _CreateTable must make it again, this time
        // empty.
        assertNull("made again, empty", EMLocalRequest._Load("Notas"));
        // A failing statement makes _Perform return false instead of throwing.
        assertFalse(EMLocalRequest._Perform("SELECT * FROM Inexistente"));
    }
}
