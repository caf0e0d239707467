package au.dranetia.adapter.item.converter;

import android.content.Context;

import au.dranetia.adapter.item.holder.EMBaseHolder;

/**
 * Subclasses must extend this directly with a concrete VH class, so that the parent's reflection
 * can find the holder.
 */
public abstract class EMExpandableItemConverter<T, O, VH extends EMBaseHolder<O>> extends
        EMAdapterItemConverter<T, O, EMBaseHolder<O>>
{
    public EMExpandableItemConverter(Context ctx, int resourceName)
    {
        super(ctx, resourceName);
    }

    /**
     * Devuelve el numero de items que dependen del que se recibe por parámetro.
     *
     * @param object Objeto del cual deben calcularse el número de items contenidos.
     * @return Número de items contenidos en este.
     */
    public abstract int _ItemsSize(T object);
}
