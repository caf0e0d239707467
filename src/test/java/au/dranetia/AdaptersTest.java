/*
 * Checks the list adapters against simple_list_item_2 rows, with small converters that turn data
 * into what the holders show. The plain adapter binds rows and edits the list it was given. The
 * searchable adapter filters across every item, including ones added later. The expandable adapter
 * uses each list's first entry as the group header and the entries after it as children.
 */
package au.dranetia;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.dranetia.adapter.EMListViewAdapter;
import au.dranetia.adapter.EMSearchableListViewAdapter;
import au.dranetia.adapter.expandable.EMSimpleExpandableListAdapter;
import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.converter.EMExpandableItemConverter;
import au.dranetia.adapter.item.holder.EMStringHeaderDetailHolder;
import au.dranetia.adapter.item.holder.EMStringHolder;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * This row layout has two TextViews, read as children 0 and 1.
     */
    private static final int ROW = android.R.layout.simple_list_item_2;

    static class Names extends EMAdapterItemConverter<String, String, EMStringHolder> {
        Names(Context ctx) {
            super(ctx, ROW);
        }

        @Override
        public String _GetItem(String data, int index) {
            // Numbers each name from 1: index 0 of "Ana" gives "1. Ana".
            return (index + 1) + ". " + data;
        }
    }

    static class Zones extends EMAdapterItemConverter<List<String>, ArrayList<String>, EMStringHeaderDetailHolder> {
        Zones(Context ctx) {
            super(ctx, ROW);
        }

        @Override
        public ArrayList<String> _GetItem(List<String> zone, int index) {
            // The header shows the zone name and how many entries follow it: ["Centro", "Matriz",
            // "Reforma"] gives "Centro" and "2 sucursales".
            return new ArrayList<>(Arrays.asList(zone.get(0), (zone.size() - 1) + " sucursales"));
        }
    }

    static class Branches extends EMExpandableItemConverter<List<String>, String, EMStringHolder> {
        Branches(Context ctx) {
            super(ctx, ROW);
        }

        @Override
        public String _GetItem(List<String> zone, int index) {
            // Children skip the header entry, so child index 0 is list entry 1, and the child
            // count is the size minus one.
            return zone.get(index + 1);
        }

        @Override
        public int _ItemsSize(List<String> zone) {
            return zone.size() - 1;
        }
    }

    /**
     * Reads the text of a row's child view, given by its position in the row.
     */
    private static String Text(View row, int child) {
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(child)).getText().toString();
    }

    @Test
    public void listAdapterBindsRowsThroughItsConverterAndHolder() {
        FrameLayout parent = new FrameLayout(AppHost.App());
        List<String> names = new ArrayList<>(Arrays.asList("Ana", "Beto"));
        EMListViewAdapter<String, String, EMStringHolder> adapter = new EMListViewAdapter<>(names, new Names(AppHost.App()));
        View row = adapter.getView(0, null, parent);
        assertEquals("1. Ana", Text(row, 0));
        // Passing a row back in returns the same view, rebound to the new position.
        assertSame("a recycled row is bound again", row, adapter.getView(1, row, parent));
        assertEquals("2. Beto", Text(row, 0));

        adapter._Add("Carla");
        adapter._Add(0, "Zoe");
        adapter._AddAll(Arrays.asList("Dani"));
        // The adapter's edits land in the list it was built with: an append, an insert at 0 and an
        // add-all give Zoe, Ana, Beto, Carla, Dani.
        assertEquals(Arrays.asList("Zoe", "Ana", "Beto", "Carla", "Dani"), names);
        // _SetAll replaces the contents and _Clear empties them.
        adapter._SetAll(Arrays.asList("Eva"));
        assertEquals(1, adapter.getCount());
        assertEquals("Eva", adapter.getItem(0));
        adapter._Clear();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void searchableAdapterFiltersOnTheOriginalItems() {
        EMSearchableListViewAdapter<String, String, EMStringHolder> adapter =
                new EMSearchableListViewAdapter<>(new ArrayList<>(Arrays.asList("Norte", "Noreste", "Sur")), new Names(AppHost.App()));
        // Matching ignores case, so "nOr" keeps Norte and Noreste; _GetItemAt gives the raw item,
        // not the converted text. An empty filter brings back all three.
        adapter.getFilter().filter("nOr");
        AppHost.Await(() -> adapter.getCount() == 2);
        assertEquals("Noreste", adapter._GetItemAt(1));
        adapter.getFilter().filter("");
        AppHost.Await(() -> adapter.getCount() == 3);

        // An item added after filtering is included in the next filter, making three matches with
        // Noroeste last.
        adapter._Add("Noroeste");
        adapter.getFilter().filter("nor");
        AppHost.Await(() -> adapter.getCount() == 3);
        assertEquals("an item added later is filtered too", "Noroeste", adapter._GetItemAt(2));
    }

    @Test
    public void expandableAdapterShowsHeadersWithTheirChildren() {
        FrameLayout parent = new FrameLayout(AppHost.App());
        List<List<String>> zones = Arrays.asList(Arrays.asList("Centro", "Matriz", "Reforma"), Arrays.asList("Norte", "Monterrey"));
        EMSimpleExpandableListAdapter<List<String>, ArrayList<String>, String, EMStringHeaderDetailHolder, EMStringHolder> adapter =
                new EMSimpleExpandableListAdapter<>(zones, new Zones(AppHost.App()), new Branches(AppHost.App()));
        assertEquals(2, adapter.getGroupCount());
        // Centro has three entries, so it has two children; the child view at index 1 shows
        // Reforma, and getChild gives the raw string.
        assertEquals(2, adapter.getChildrenCount(0));
        View header = adapter.getGroupView(0, false, null, parent);
        assertEquals("Centro", Text(header, 0));
        assertEquals("2 sucursales", Text(header, 1));
        assertEquals("Reforma", Text(adapter.getChildView(0, 1, true, null, parent), 0));
        assertEquals("Monterrey", adapter.getChild(1, 0));
    }
}
