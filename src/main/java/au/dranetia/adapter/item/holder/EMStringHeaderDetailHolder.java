/*
 * Shows a two-string list in a row whose root view is a ViewGroup: element 0 fills the first child
 * TextView and element 1 fills the second, each time the row is configured.
 */
package au.dranetia.adapter.item.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holder para un ArrayList de strings con cabecera y detalle.
 */
public class EMStringHeaderDetailHolder extends EMBaseHolder<ArrayList<String>> {
    public final TextView text;
    public final TextView detail;

    public EMStringHeaderDetailHolder(View objectView) {
        super(objectView);

        ViewGroup vg = (ViewGroup) objectView;
        text = (TextView) vg.getChildAt(0);
        detail = (TextView) vg.getChildAt(1);
    }

    @Override
    protected void LoadInfo() {
        // A list with fewer than two entries makes get throw here.
        text.setText(_holderInfo.get(0));
        detail.setText(_holderInfo.get(1));
    }

    @Override
    protected void ConfigureItemView() {
    }
}
