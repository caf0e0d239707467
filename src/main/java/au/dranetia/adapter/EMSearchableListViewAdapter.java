package au.dranetia.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.util.ArrayList;
import java.util.List;

public class EMSearchableListViewAdapter<I, IO, H extends EMBaseHolder<IO>> extends
        EMListViewAdapter<I, IO, H> implements Filterable
{
    private ArrayList<I> originalData;
    private ArrayList<I> filteredData;
    private ItemFilter mFilter = new ItemFilter();

    public EMSearchableListViewAdapter(ArrayList<I> data,
                                       EMAdapterItemConverter<I, IO, H> itemConverter)
    {
        super(data, itemConverter);
        // filteredData is the same list the parent shows and mutates. originalData is a copy that
        // the adding and clearing calls below keep up to date, so filtering sees every item.
        this.filteredData = data;
        this.originalData = new ArrayList<I>(data);
    }

    @Override
    public void _Add(I item)
    {
        originalData.add(item);
        super._Add(item);
    }

    @Override
    public void _Add(int p, I item)
    {
        originalData.add(p, item);
        super._Add(p, item);
    }

    @Override
    public void _AddAll(List<I> items)
    {
        originalData.addAll(items);
        super._AddAll(items);
    }

    @Override
    public void _SetAll(List<I> items)
    {
        originalData = new ArrayList<I>(items);
        super._SetAll(items);
    }

    @Override
    public void _Clear()
    {
        originalData.clear();
        super._Clear();
    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }

    @SuppressWarnings("unused")
    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {

            // Matching is a case-insensitive substring test on each item's toString(). A null
            // constraint matches every item.
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<I> list = originalData;

            int count = list.size();
            final ArrayList<I> nlist = new ArrayList<I>(count);

            I filterableItem;

            for (int i = 0; i < count; i++)
            {
                filterableItem = list.get(i);
                if (filterableItem.toString().toLowerCase().contains(filterString))
                {
                    nlist.add(filterableItem);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Clear without notifying; the parent's _AddAll then sends the single refresh for the
            // filtered items and leaves originalData as it is.
            Clear(false);
            EMSearchableListViewAdapter.super._AddAll((ArrayList<I>) results.values);
        }

    }
}
