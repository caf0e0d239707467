/*
 * Requests the branch rows of the logged-in user's company from the server and mirrors them into a
 * local table, all inside one request. The request's background step calls table creation, empties
 * the table and saves the received rows under column names taken from the field definitions. The
 * handler given by the caller is passed straight to the request. Column names are built once and
 * cached in a static field shared by every call.
 */
package service;

import android.content.Context;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import com.elevenminds.protech.R;

import data.GeneralInfo;

import java.util.HashMap;
import java.util.List;

public class Branches
{
    private final static String __TABLE_NAME = "Branches";

    /**
     * The first word of each entry is its column name; EnUso has no type word, so its name is the
     * whole entry.
     */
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
     * Splits each entry at spaces and keeps the first part, e.g. "idSocursal INTEGER" becomes
     * idSocursal; the array is cached, so later calls return the same one.
     */
    private static String[] GetColumnNames()
    {
        if (COLUMN_NAMES == null)
        {
            COLUMN_NAMES = new String[__TABLE_FIELDS.length];
            for (byte i = 0; i < __TABLE_FIELDS.length; i++)
                COLUMN_NAMES[i] = __TABLE_FIELDS[i].split(" ")[0];
        }
        return COLUMN_NAMES;
    }

    /**
     * Loads the company's branches from the server into the Branches table, replacing the rows of
     * an earlier load, and hands the branch list to the handler.
     */
    public static void _LoadNetworkData(Context ctx, EMDataRequest.EMIRequestResultHandler handler)
    {
        final HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        // With no logged-in user nothing is requested, as in ImageUpload.
        if (userInfo != null)
        {
            HashMap<String, Object> requestData = new HashMap<String, Object>();
            requestData.put("idEmpresa", userInfo.get("idCompany"));
            requestData.put("idUsuario", userInfo.get("idUser"));
            requestData.put("Token", userInfo.get("Token"));

            new EMNetJsonRequest<List<HashMap<String, String>>, HashMap<String, List<HashMap<String, String>>>>(ctx.getString(R.string.em_branches_url), requestData, __TABLE_NAME, true, handler)
            {
                @Override
                protected List<HashMap<String, String>> ExtraBackgroundProcess(HashMap<String, List<HashMap<String, String>>> rawResponse, Object identifier, boolean newDataRequested) throws Exception
                {
                    // The branch list is the first value the response map yields; a null response
                    // or null list stops here with null and the table is left as it was.
                    List<HashMap<String, String>> branches = rawResponse != null ? rawResponse.values().iterator().next() : null;
                    if (branches == null) return null;

                    EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_FIELDS);
                    EMLocalRequest._Perform("DELETE FROM " + __TABLE_NAME);
                    // An empty list still clears the table, and only the save is skipped.
                    if (branches.size() > 0)
                        EMLocalRequest._Save(__TABLE_NAME, branches, GetColumnNames());
                    return branches;
                }
            }.execute();
        }
    }
}
