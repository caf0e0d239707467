package data;

import android.content.Context;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import com.elevenminds.protech.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The logged-in user, kept in local storage so it outlasts a restart, and the date forms the
 * server's Registro values take.
 */
public class GeneralInfo
{
    private static final String __TABLE_NAME = "UserInfo";
    private static final String[] __TABLE_FIELDS = {
            "idUser TEXT",
            "idCompany TEXT",
            "Token TEXT",
            "Usuario TEXT",
            "Contrasena TEXT",
            "IMEI TEXT",
            "idAplicacion TEXT"
    };

    /**
     * Registro as MyCamera stores it, e.g. "2026-05-04 13:02:01.000+0000". ImageUpload._GetInfo
     * parses stored values with this same pattern.
     */
    private static final String __UNIVERSAL_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Registro as the server sends it, e.g. "2026-05-04T13:02:01.000Z". Text comparisons with
     * stored Registro values use this form.
     */
    private static final String __SORTABLE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String __LOCAL_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * The stored user (idUser, idCompany, Token and what a later login needs), or null when
     * nobody has logged in or local storage is not set up yet.
     */
    public static HashMap<String, String> _GetUserInfo()
    {
        List<HashMap<String, String>> rows = EMLocalRequest._Load(__TABLE_NAME, "*", new String[0], null);
        return rows != null ? rows.get(0) : null;
    }

    /**
     * Posts the credentials to the login address. The user the server returns is stored with the
     * credentials, replacing the one before; a refused login leaves the stored user as it was.
     * Null credentials log in again with the stored ones. newData goes to the request, as in
     * ImageUpload's calls, and the handler, when there is one, gets the stored user or null.
     */
    public static void _LoginUserV2(String user, String password, String imei, String idApplication, boolean newData,
                                    EMDataRequest.EMIRequestResultHandler handler)
    {
        HashMap<String, String> stored = _GetUserInfo();
        if (user == null && stored != null)
        {
            user = stored.get("Usuario");
            password = stored.get("Contrasena");
            imei = stored.get("IMEI");
            idApplication = stored.get("idAplicacion");
        }

        final HashMap<String, String> credentials = new HashMap<String, String>();
        credentials.put("Usuario", user);
        credentials.put("Contrasena", password);
        credentials.put("IMEI", imei);
        credentials.put("idAplicacion", idApplication);

        Context ctx = EMLocalRequest._GetContext();
        new EMNetJsonRequest<HashMap<String, String>, HashMap<String, HashMap<String, String>>>(ctx.getString(R.string.em_login_url), credentials, "_LoginUserV2", newData, handler)
        {
            @Override
            protected HashMap<String, String> ExtraBackgroundProcess(HashMap<String, HashMap<String, String>> rawResponse, Object identifier, boolean newDataRequested) throws Exception
            {
                HashMap<String, String> response = rawResponse != null ? rawResponse.values().iterator().next() : null;
                if (response == null || response.get("idUser") == null)
                {
                    EMDebug._W(GeneralInfo.class.getName(), "Login refused for: " + credentials.get("Usuario"));
                    return null;
                }

                HashMap<String, String> userInfo = new HashMap<String, String>(credentials);
                userInfo.put("idUser", response.get("idUser"));
                userInfo.put("idCompany", response.get("idCompany"));
                userInfo.put("Token", response.get("Token"));

                EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_FIELDS);
                EMLocalRequest._Perform("DELETE FROM " + __TABLE_NAME);
                List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                rows.add(userInfo);
                EMLocalRequest._Save(__TABLE_NAME, rows, null);
                return userInfo;
            }
        }.execute();
    }

    private static SimpleDateFormat InUTC(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String _FormatUniversalDate(Date date)
    {
        return InUTC(__UNIVERSAL_FORMAT).format(date);
    }

    /**
     * A stored Registro, in either form, as local date and time. Text that is not a Registro is
     * returned as it came.
     */
    public static String _UniversalDateToLocal(String registro)
    {
        if (registro == null) return null;
        try
        {
            // Same normalisation as ImageUpload._GetInfo: 'T' to a space, a trailing 'Z' to "UTC".
            Date date = new SimpleDateFormat(__UNIVERSAL_FORMAT).parse(registro.replace("T", " ").replace("Z", "UTC"));
            return new SimpleDateFormat(__LOCAL_FORMAT).format(date);
        }
        catch (ParseException e)
        {
            EMDebug._W(GeneralInfo.class.getName(), "Not a Registro: " + registro);
            return registro;
        }
    }

    /**
     * The instant as Registro text that sorts with the stored values, for SQL comparisons.
     */
    public static String _UniversalDateToLocal(Date date)
    {
        return InUTC(__SORTABLE_FORMAT).format(date);
    }
}
