package au.dranetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

public abstract class EMSimpleBaseAdapter<I, IO, H extends EMBaseHolder<IO>> extends BaseAdapter
{
    private EMAdapterItemConverter<I, IO, H> itemConverter;

    public EMSimpleBaseAdapter(EMAdapterItemConverter<I, IO, H> itemConverter)
    {
        this.itemConverter = itemConverter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getItem(int position)
    {
        return _GetItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The item at position is first turned into the holder model, and only then is the row
        // view reused or inflated for it.
        return itemConverter._GetItemView(convertView, parent,
                itemConverter._GetItem(_GetItemAt(position), position));
    }

    /**
     * Devuelve el modelo del item en la posición indicada.
     *
     * @param position Posición del item dentro de la lista.
     * @return Modelo de la entidad.
     */
    public abstract I _GetItemAt(int position);

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable across changes.
        return position;
    }
}
