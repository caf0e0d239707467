package au.dranetia.adapter.expandable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.converter.EMExpandableItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.util.List;

/**
 * Generic ListView adapter that works with hierarchical items.
 * headers are converted like
 * the ListView adapter that has a more simple and reusable layout.
 * Se componen de dos elementos diferentes clave para ser sencillos e independientes del
 * orígen de datos que puedan manejar.<br>
 * IO: Representa el modelo de información que se utiliza para presentar el item devuelto por
 * la consulta<br>
 * H: Holder, contenedor de un conjunto de elementos que el convertidor debe manejar con el
 * fin de configurar temas tales como el texto en el elemento o si bien el slot está o no
 * seleccionado, entre muchas otras cosas. Se supone que el responsable de instanciar por vez
 * primera este elemento ya ha indicado tales vistas para que luego el convertidor pueda hacer
 * la asignación de parámetros adecuada.
 */
public class EMSimpleExpandableListAdapter<H, HO, IO, HG extends EMBaseHolder<HO>, HC extends EMBaseHolder<IO>> extends
        BaseExpandableListAdapter
{
    private EMAdapterItemConverter<H, HO, HG> headerConverter;
    private EMExpandableItemConverter<H, IO, HC> itemConverter;
    protected List<H> data;

    public EMSimpleExpandableListAdapter(List<H> data,
                                         EMAdapterItemConverter<H, HO, HG> headerConverter,
                                         EMExpandableItemConverter itemConverter)
    {
        this.data = data;
        this.headerConverter = headerConverter;
        this.itemConverter = itemConverter;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
            parent)
    {
        // getGroup returns the header converter's model, so this cast matches what _GetItem
        // produced.
        return headerConverter._GetItemView(convertView, parent, (HO) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
            convertView, ViewGroup parent)
    {
        // getChild returns the item converter's model for that child, which is why the cast to IO
        // holds.
        return itemConverter._GetItemView(convertView, parent, (IO) getChild(groupPosition,
                childPosition));
    }

    @Override
    public int getGroupCount()
    {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // The child count comes from the item converter, computed from the whole group item.
        return itemConverter._ItemsSize(data.get(groupPosition));
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return headerConverter._GetItem(data.get(groupPosition), groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // The item converter gets the whole group item and the child index, and picks the child
        // itself.
        return itemConverter._GetItem(data.get(groupPosition), childPosition);
    }

    public H GetGroupItem(int groupPosition)
    {
        return data.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every child id is 0; this works only because hasStableIds returns false.
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Every group id is 0, which is why hasStableIds must stay false.
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
