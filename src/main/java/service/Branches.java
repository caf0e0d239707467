package service;

import android.content.Context;

import au.lorronia.EMDataRequest;

public class Branches
{
    private final static String __TABLE_NAME = "Branches";

    private final static String[] __TABLE_FIELDS = {
            "idSocursal INTEGER",
            "idEmpresa INTEGER",
            "Nombre TEXT",
            "Direccion TEXT",
            "idCliente INTEGER",
            "idSitio INTEGER",
            "idZona INTEGER",
            "EnUso",
            "Modificacion TEXT"
    };

    private static String[] COLUMN_NAMES = null;
    /**
     * Column names are the text before the first space of each field, so "EnUso" maps to itself.
     * They are built on first use and cached.
     */
    private static String[] GET_COLUMNAMES()
    {
        if (COLUMN_NAMES == null)
        {
            COLUMN_NAMES = new String[__TABLE_FIELDS.length];
            for (byte i = 0; i < __TABLE_FIELDS.length; i++)
                COLUMN_NAMES[i] = __TABLE_FIELDS[i].split(" ")[0];
        }
        return COLUMN_NAMES;
    }

    public static void _LoadNetworkData(Context ctx, EMDataRequest.EMIRequestResultHandler handler)
    {
    }
}
