package au.dranetia.adapter.item.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Implementación de convertidor de item que usa un LayoutInflater interno
 * estándar de inflado del layout. Además, es el responsable de crear el HOLDER
 * del objeto en su instanciación por primera vez y de asignarlo a la vista. Por
 * eso necesita recibir este último en su creación.<br>
 * I: Item string to convert to view holder<br>
 * O: View holder Object with properties<br>
 * <VH> View holder class HAS TO RECEIVE VIEW AS PARAMETER
 *
 * @param <T>  Tipo del dato que viene informado desde el adaptador
 * @param <O>  Tipo del dato que se proporciona al holder
 * @param <VH> Holder, contenedor de un conjunto de elementos que el convertidor debe manejar con
 *             el fin de configurar temas tales como el texto en el elemento o si bien el slot
 *             está o no seleccionado, entre muchas otras cosas. Se supone que el responsable
 *             de instanciar por vez primera este elemento ya ha indicado tales vistas para que
 *             luego el convertidor pueda hacer la asignación de parámetros adecuada.
 */
public abstract class EMAdapterItemConverter<T, O, VH extends EMBaseHolder<O>>
{
    protected int layoutName;
    protected Context context;
    private LayoutInflater inflater;
    private final Class<VH> holderClass;

    public EMAdapterItemConverter(Context ctx, int resourceName)
    {
        this.context = ctx;
        this.inflater = LayoutInflater.from(context);
        this.layoutName = resourceName;
        // The holder class is resolved once through reflection and every new holder is built from
        // it.
        holderClass = GetHolderClass();
    }

    @SuppressWarnings("unchecked")
    private Class<VH> GetHolderClass()
    {
        Type[] types;
        // Reads the type arguments of the direct superclass. The cast throws ClassCastException
        // when that superclass is not parameterized, for example when a non-generic subclass is
        // extended again.
        types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        Class<?> holderType;
        for (int x = 0; x < types.length; x++)
        {
            // Type variables are skipped. Only a concrete class argument that extends EMBaseHolder
            // counts, and the first one found is used.
            if (types[x] instanceof Class<?>)
            {
                holderType = (Class<?>) types[x];
                if (EMBaseHolder.class.isAssignableFrom(holderType))
                {
                    return (Class<VH>) holderType;
                }
            }
        }
        // Null means no holder class was found among the type arguments.
        return null;
    }

    /**
     * Crea un nuevo HOLDER de un item existente.
     *
     * @param view Vista que el Holder debe acompañar.
     * @return Nuevo holder de un item o null en caso de que no sea posible instanciar uno.
     */
    protected VH GetNewItemHolder(View view)
    {
        Constructor<?> constructor;
        VH holder = null;
        try
        {
            // The holder class must declare a public constructor that takes a single View.
            constructor = holderClass.getConstructor(View.class);
            holder = (VH) constructor.newInstance(view);
        } catch (InstantiationException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        // Null when construction failed; each failure is only printed.
        return holder;
    }

    /**
     * Convierte el elemento recibido a un objeto del tipo requerido. La implementación de esta
     * clase genérica se preocupa de que la vista tenga cargada su estructura, y de que el tag esté
     * apuntando al holder que gestiona esta movida. La implementación por otro lado es la
     * encargada de meter todas las propiedades necesarias del objeto en el holder de manera que
     * el mismo pueda obtener todos los datos que necesita.
     *
     * @return vista necesaria.
     */
    public View _GetItemView(View itemView, ViewGroup parent, O holderInfo)
    {
        EMBaseHolder<O> holder;
        if (itemView == null)
        {
            // Si el holder está nulo, debe instanciarse
            itemView = GetInflatedViewFromParent(parent);
            // The new holder tags itself onto the view in its constructor, which is what lets
            // getTag read it back when the view is recycled.
            holder = GetNewItemHolder(itemView);
        } else
            // Si no, se puede leer (cast explícito)
            holder = (EMBaseHolder<O>) itemView.getTag();
        // Runs on both paths, so a recycled row is always rebound to the new data.
        holder._ConfigureItem(holderInfo);

        return itemView;
    }

    /**
     * Obtiene una vista inflada desde un contenedor.
     *
     * @param parent Contenedor donde se quiere inflar el item.
     * @return El item inflado en el contenedor indicado.
     */
    private View GetInflatedViewFromParent(ViewGroup parent)
    {
        // attachToRoot is false: the parent only supplies layout params, and the list attaches the
        // row itself.
        return inflater.inflate(layoutName, parent, false);
    }

    /**
     * Obtiene el objeto de inflado usado por este convertidor
     *
     * @return Objeto de inflado.
     */
    public LayoutInflater _GetInflater()
    {
        return inflater;
    }

    /**
     * Método necesario para convertir un dato de cualquier naturaleza a la información que recibe
     * el HOLDER para presentar los datos en la vista. Por ejemplo, de un modelo de información
     * debo poder obtener los datos que necesita el holder de la vista para imprimirlos.
     *
     * @param data  Identificador del elemento.
     * @param index Índice del elemento.
     * @return Datos necesarios por el convertidor.
     */
    public abstract O _GetItem(T data, int index);

    // Clase a implementar en holders de elementos seleccionables
    public static interface EMSelectableItem
    {
        // Seleccionar el elemento
        void _SetSelectedView(View view);

        // Deseleccionar el elemento
        void _SetDeselectedView(View view);
    }
}
