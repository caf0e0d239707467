package au.dranetia.adapter.item.holder;

import android.view.View;

/**
 * Implementación base encargada de configurar los elementos de la interfaz a partir de la información que recibe.
 * La activación de éste dependerá del comportamiento implementado en el {@link EMAdapterItemConverter}
 *
 * @param <I> Modelo de la información a configurar en el item.
 */
public abstract class EMBaseHolder<I> {
    public final View _rootItemView;
    protected I _holderInfo;

    /**
     * The view must not be null: the constructor tags it straight away.
     */
    public EMBaseHolder(View itemView) {
        this._rootItemView = itemView;
        // The converter reads this tag back from a recycled view, so every holder must pass
        // through this constructor.
        _rootItemView.setTag(this);
    }

    /**
     * Método encargado de recibir los datos desde el convertidor y configurar el item de adecuado.
     * Debe sobrecarse <code>LoadInfo()</code> para recuperar la información desde el composite.
     *
     * @param holderInfo Hidratación de información del elemento.
     * @see EMAdapterItemConverter
     */
    public final void _ConfigureItem(I holderInfo) {
        // The order matters: the info is stored before LoadInfo reads it, and ConfigureItemView
        // always runs last.
        this._holderInfo = holderInfo;
        LoadInfo();
        ConfigureItemView();
    }

    /**
     * Recuperar la información contenida en el holder.
     * @return Información contenida en el holder.
     */
    public I _GetHolderInfo() {
        return _holderInfo;
    }

    /**
     * Encargado de leer los datos y configurar los elementos que componen este item.
     * {@link this#_holderInfo} tiene accesible la información que se acaba de recibir desde el convertidor.
     */
    protected abstract void LoadInfo();

    /**
     * Extra configuración de la vista raiz.
     */
    protected void ConfigureItemView() {
    }
}
