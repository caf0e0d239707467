package au.dranetia.adapter;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.util.List;

/**
 * Adaptador para ListView I = Item recuperado de la consulta Generic ListView adapter that has a more simple
 * and reusable layout.
 * El uso de una estructura en la cual se delega en la implementación concreta la inicialización y
 * configuración de las vistas, facilita el reuso de los adaptadores en un marco de trabajo
 * diferente al adaptador.
 * Se componen de tres elementos diferentes clave para ser sencillos e independientes del
 * orígen de datos que puedan manejar.<br>
 * I: Genérico que represente el item que la consulta pudiera devolver<br>
 * IO: Representa el modelo de información que se utiliza para presentar el item devuelto por
 * la consulta<br>
 * H: Holder, contenedor de un conjunto de elementos que el convertidor debe manejar con el
 * fin de configurar temas tales como el texto en el elemento o si bien el slot está o no
 * seleccionado, entre muchas otras cosas. Se supone que el responsable de instanciar por vez
 * primera este elemento ya ha indicado tales vistas para que luego el convertidor pueda hacer
 * la asignación de parámetros adecuada.
 */
public class EMListViewAdapter<I, IO, H extends EMBaseHolder<IO>> extends EMSimpleBaseAdapter<I, IO, H>
{
    /**
     * Holds the caller's list itself, not a copy. Every mutator below changes it in place, so that
     * list must support add and clear.
     */
    private List<I> data;

    public EMListViewAdapter(List<I> data, EMAdapterItemConverter<I, IO, H> itemConverter)
    {
        super(itemConverter);
        this.data = data;
    }

    public void _Add(I item)
    {
        data.add(item);
        notifyDataSetChanged();
    }

    /**
     * The position p must lie between 0 and the current size, or the list throws.
     */
    public void _Add(int p, I item)
    {
        data.add(p, item);
        notifyDataSetChanged();
    }

    public void _AddAll(List<I> items)
    {
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents with a single refresh: clearing without a notification avoids drawing
     * an empty list before the new items arrive.
     */
    public void _SetAll(List<I> items)
    {
        Clear(false);
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void _Clear()
    {
        Clear(true);
    }

    /**
     * A false refresh lets a caller pair the clear with a following add under one notification.
     */
    protected void Clear(boolean refresh)
    {
        data.clear();
        if (refresh)
            notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public I _GetItemAt(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }
}
