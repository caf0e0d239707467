/*
 * Keeps a local table of images, each row holding the server's file id, metadata, a geocoded
 * address, the picture bytes and an ArchivoDisponible flag that is '0' until the server accepts
 * the bytes and '1' after. _UploadImageInfo posts the metadata, and when the server returns a
 * positive id it stores the row through _ImageInsert and can call _UploadImageFile, which sends
 * the stored bytes, sets the flag to '1' and broadcasts _UpFile. _GetInfo pulls the server's list
 * newer than the latest stored Registro and inserts or updates rows, while _DownByte and
 * _DownloadFile fetch bytes back. _DeleteImages and _Downloadbytes share a 30-day cutoff on
 * Registro, one clearing old bytes and one listing recent rows that lack them. Every query
 * addresses columns by index into the cached GetColumnNames array.
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;
import au.ixvito.EMPositionSenderThread;

import com.elevenminds.protech.R;

import data.GeneralInfo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")

public class ImageUpload
{

    /**
     * Broadcast action sent after a successful byte upload, carrying the file id as
     * idArchivoSubido.
     */
    public static final String _UpFile = "UpFile";
    public static final String _Uploading = "Uploading";
    /**
     * Broadcast action sent by _DownByte when its download returns a response, carrying the file
     * id as idArchivoDown.
     */
    public static final String _DownBytes = "DownBytes";
    public static final String _Downloading = "Downloading";
    public static final String __TABLE_NAME = "ImageUpload";
    /**
     * Queries below address these columns by position (0 idArchivo, 4 t_byte, 8 ArchivoDisponible,
     * 15 direccion, 17 Registro and so on), so inserting or reordering entries changes what every
     * query reads and writes.
     */
    private static final String[] __TABLE_FIELDS = {
            "idArchivo INTEGER PRIMARY KEY",
            "Nombre TEXT",
            "Descripcion TEXT",
            "Modificacion TEXT",
            "t_byte BLOB",
            "Altitud DOUBLE",
            "Latitud TEXT",
            "Longitud TEXT",
            "ArchivoDisponible INTEGER",
            "Extension TEXT",
            "Identificador INTEGER",
            "Pantalla INTEGER",
            "idAplicacion INTEGER",
            "idEmpresa INTEGER",
            "EnUso INTEGER",
            "direccion TEXT",
            "idUnidad INTEGER",
            "Registro TEXT",

    };
    private static String[] COLUMN_NAMES = null;

    /**
     * Keeps the first space-separated word of each entry, e.g. "t_byte BLOB" gives t_byte; the
     * array is built on the first call and then reused.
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
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. a'b becomes
     * a''b; a null value becomes the text null.
     */
    private static String escapeLiteral(Object value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Loads rows whose flag is '0', with idArchivo and a computed bit column that is 1 when t_byte
     * holds data and 0 when it is NULL.
     */
    public static List<HashMap<String,String>> _Loadimage()
    {
        List<HashMap<String,String>> data = EMLocalRequest._Load(__TABLE_NAME,
                GetColumnNames()[0]+", CASE WHEN "+GetColumnNames()[4]+" IS NULL THEN 0 ELSE 1 END AS bit",
                new String[0],
                "WHERE " + GetColumnNames()[8] + " = '0'");
        return data;
    }

    /**
     * Maps the caller's keys onto columns (d_latitude to Latitud, d_longitude to Longitud,
     * d_altitude to Altitud), marks the row with flag '0' and returns _Save's result, which
     * _UploadImageInfo waits on until it is true.
     */
    public static boolean _ImageInsert(ByteArrayOutputStream imageBytes, HashMap info)
    {

        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_FIELDS);

        HashMap<String, Object> insertedData=new HashMap<String, Object>();
        insertedData.put(GetColumnNames()[0],info.get("idArchivo"));
        insertedData.put(GetColumnNames()[1],info.get("Nombre"));
        insertedData.put(GetColumnNames()[2],info.get("Descripcion"));
        insertedData.put(GetColumnNames()[17],info.get("Registro"));
        insertedData.put(GetColumnNames()[5],info.get("d_altitude"));
        insertedData.put(GetColumnNames()[6],info.get("d_latitude"));
        insertedData.put(GetColumnNames()[7],info.get("d_longitude"));
        insertedData.put(GetColumnNames()[15],info.get("direccion"));
        insertedData.put(GetColumnNames()[8], "0");

        // The row is logged before the bytes are added, so the log shows only the metadata.
        EMDebug._W(ImageUpload.class.getName(),"saving local bytes for:"+insertedData);

        insertedData.put(GetColumnNames()[4],imageBytes.toByteArray());

        List<HashMap<String, Object>> imageInsert=new ArrayList<HashMap<String, Object>>();
        imageInsert.add(insertedData);

        return EMLocalRequest._Save(__TABLE_NAME,imageInsert,GetColumnNames());

    }
    /**
     * Needs both a stored position and a logged-in user: with no position the handler gets
     * RequestEnd at once with nulls, and with no user nothing is sent and the handler is not
     * called. The request result is the position list, extended with direccion and idArchivo.
     */
    public static void _UploadImageInfo(
            final Context ctx,
            final ByteArrayOutputStream imageBytes,
            final HashMap info,
            final boolean uploadNow,
            final EMDataRequest.EMIRequestResultHandler handler
    )
    {
        final HashMap userInfo = GeneralInfo._GetUserInfo();
        final List<HashMap<String, String>> data = EMPositionSenderThread._ObtainPosition();
        if (data == null)
        {
            handler.RequestEnd("_UploadImageInfo", null, null);
            return;
        }
        if (userInfo != null)
        {
            HashMap<String, Object> requestData = new HashMap<String, Object>();
            requestData.put("Nombre", info.get("Nombre"));
            requestData.put("Extension", info.get("Extension"));
            requestData.put("Descripcion", info.get("Descripcion"));
            requestData.put("idEmpresa", userInfo.get("idCompany"));
            // Same fixed idAplicacion, identificador and Pantalla values that _GetInfo sends.
            requestData.put("idAplicacion", "7");
            requestData.put("identificador", "1");
            requestData.put("Pantalla", "1");
            // Only the first position entry is used, here and in the background step.
            requestData.put("Latitud", data.get(0).get("d_latitude"));
            requestData.put("Longitud", data.get(0).get("d_longitude"));
            requestData.put("Altitud", data.get(0).get("d_altitude"));
            requestData.put("idUsuario", userInfo.get("idUser"));
            requestData.put("Token", userInfo.get("Token"));
            requestData.put("IMEI", info.get("Imei"));

            final Geocoder geocoder=new Geocoder(ctx);



            new EMNetJsonRequest<Object, HashMap<String, String>>(ctx.getString(R.string.em_new_file_url), requestData, "_UploadImageInfo", true, handler)
            {
                @Override
                protected Object ExtraBackgroundProcess(HashMap<String, String> rawResponse, Object identifier, boolean newDataRequested) throws Exception
                {

                    // The first response value is the server's new file id as text; a positive
                    // number, e.g. "152", leads to the local save, while "0" or a null response
                    // returns null with nothing stored.
                    String response = rawResponse != null ? rawResponse.values().iterator().next() : null;
                    if (response != null && Integer.parseInt(response) > 0)
                    {

                        String direccion1="";
                        List<Address> direccion=null;

                        // A geocoder failure is only logged, and the address stays "".
                        try {

                            // Reverse-geocodes the same first position, asking for at most one
                            // address.
                            direccion=geocoder.getFromLocation(Double.parseDouble(data.get(0).get("d_latitude")),Double.parseDouble(data.get(0).get("d_longitude")), 1);

                        }catch (Exception e){

                            e.printStackTrace();

                            Log.d("Error","Error en geocoder:"+e.toString());

                        }
                        // Builds "line 0, locality" when a locality exists, else line 0 or "No
                        // Disponible". Line 0 is used when the address has any line (max index 0
                        // or more).
                        if (direccion!=null&&direccion.size()>0){

                            Address obj=direccion.get(0);
                            if (obj.getLocality()!=null){
                                direccion1=String.format("%s, %s",obj.getMaxAddressLineIndex()>=0 ? obj.getAddressLine(0):"",obj.getLocality());
                            }else {
                                direccion1=String.format("%s",obj.getMaxAddressLineIndex()>=0 ? obj.getAddressLine(0):"No Disponible");
                            }


                        }

                        // These keys are written into the caller's info map, which is what
                        // _ImageInsert builds the row from.
                        info.put("idArchivo", response);
                        info.put("direccion", direccion1);
                        info.put("d_latitude", data.get(0).get("d_latitude"));
                        info.put("d_longitude", data.get(0).get("d_longitude"));
                        info.put("d_altitude", data.get(0).get("d_altitude"));


                        // Retries the local save every 2 seconds until _ImageInsert returns true,
                        // blocking this background step, so the row exists before the byte upload
                        // below loads it.
                        while (!_ImageInsert(imageBytes,info)){

                            Thread.sleep(2000);
                            _ImageInsert(imageBytes,info);
                        }

                        // Sends the bytes synchronously on this same background thread, reading
                        // them back from the row just saved under the server id.
                        if (uploadNow) _UploadImageFile(ctx, response, false);
                        data.get(0).put("direccion",direccion1);

                        data.get(0).put("idArchivo",response);


                        return data;
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Reads t_byte for the given id and, when it is not null, posts it; a positive server answer
     * sets that row's flag to '1' and then _UpFile is broadcast. No result handler is passed. The
     * row for idImage is expected to exist, since the first loaded row is read directly.
     */
    public static void _UploadImageFile(final Context ctx, final String idImage, boolean async)
    {

        final HashMap userInfo = GeneralInfo._GetUserInfo();
        if (userInfo != null)
        {
            List<HashMap<String,String>> data = EMLocalRequest._Load(__TABLE_NAME,
                    GetColumnNames()[4],
                    new String[0],
                    "WHERE " +GetColumnNames()[0] + " ='" + escapeLiteral(idImage) + "'"
                   );
            Object imageBytes = data.get(0).get("t_byte");

            if (imageBytes!= null)
            {
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("idArchivo", idImage);
                requestData.put("ArchivoByte", imageBytes);
                requestData.put("idUsuario", userInfo.get("idUser"));
                requestData.put("Token", userInfo.get("Token"));

                EMNetJsonRequest<Object, HashMap<String, String>> request = new EMNetJsonRequest<Object, HashMap<String, String>>(ctx.getString(R.string.em_edit_file_url), requestData, "_UploadImageFile", true, null)
                {
                    // Carries the server answer from the background step to RequestDidEnd.
                    String val = null;

                    @Override
                    protected Object ExtraBackgroundProcess(HashMap<String, String> rawResponse, Object identifier, boolean newDataRequested) throws Exception
                    {


                        val = rawResponse != null ? rawResponse.values().iterator().next() : null;


                        if (val != null && Integer.parseInt(val) > 0)
                        {

                            // Reloads id and flag for the row and writes it back with flag '1'
                            // through an update keyed by idArchivo.
                            List<HashMap<String,String>> ar = EMLocalRequest._Load(__TABLE_NAME,
                                GetColumnNames()[0]+","+GetColumnNames()[8],
                                new String[0],

                            "WHERE " + GetColumnNames()[0] + " ='" + escapeLiteral(idImage) + "'"

                                );
                            Log.i("subioBytes", "1-" + val);
                            HashMap<String,String> hashMap = ar.get(0);
                            hashMap.put(GetColumnNames()[8], "1");
                            List<HashMap<String,String>> imageInsert = new ArrayList<HashMap<String,String>>();
                            imageInsert.add(hashMap);

                             EMLocalRequest._UpdateTable(__TABLE_NAME, GetColumnNames()[0], imageInsert, null);


                        }
                        return null;
                    }

                    @Override
                    protected void RequestDidEnd(Object result)
                    {
                        super.RequestDidEnd(result);

                        // Same test as the background step: only an answer of 1 or more produces
                        // the broadcast.
                        if (val == null || Integer.parseInt(val) < 1) return;

                        Intent intent = new Intent(_UpFile);
                        intent.putExtra("idArchivoSubido", idImage);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }
                };

                // With async false, _GetData is used directly instead of execute();
                // _UploadImageInfo passes false from inside its own background step.
                if (async)request.execute();
                else request._GetData();
            }
        }
    }

    /**
     * Asks the server for a file with bytes set to true and hands the result to the receptor
     * without touching the table; the response's first value is the file map.
     */
    public static void _DownloadFile(EMDataRequest.EMIRequestResultHandler receptor, String idArchivo)
    {
        final HashMap userInfo= GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("idArchivo", idArchivo);
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("bytes", true);
        params.put("Token", userInfo.get("Token"));

        new EMNetJsonRequest<Object, HashMap<String, HashMap>>(EMLocalRequest._GetContext().getString(R.string.em_download_file_url), params, "_DownloadFile", true, receptor)
        {
            @Override
            protected Object ExtraBackgroundProcess(HashMap<String, HashMap> rawResponse, Object identifier, boolean newDataRequested) throws Exception
            {
                HashMap data = rawResponse != null ? rawResponse.values().iterator().next() : null;
                if (data != null)
                {

                    // EMJsonParser hands the numbers over as text, so each element is parsed as
                    // _DownByte does.
                    List<String> bytes = (List<String>) data.get("Archivobytes");
                    // Each text element becomes one signed byte, so values must lie in -128..127,
                    // e.g. "-1" gives 0xFF; anything else makes parseByte throw.
                    byte[] fileBytes = new byte[bytes.size()];
                    for (int x = 0; x < bytes.size(); x++)
                        fileBytes[x] = Byte.parseByte(bytes.get(x));
                    // The text list is replaced in the same map by the byte array, so the receptor
                    // receives bytes.
                    data.put("Archivobytes", fileBytes);

                }
                return data;
            }
        }.execute();
    }

    /**
     * Runs the download synchronously through _GetData, then copies the returned bytes into t_byte
     * of the existing row with that id. Nothing is written when no user is logged in, the response
     * is empty, the row is missing or the byte list is absent.
     */
    public static void _DownByte(final Context ctx, final String idImage)
    {

        final HashMap userInfo = GeneralInfo._GetUserInfo();
        if (userInfo != null)
        {
            HashMap<String, Object> requestd = new HashMap<String, Object>();
            requestd.put("idArchivo", idImage);
            requestd.put("idUsuario", userInfo.get("idUser"));
            requestd.put("bytes", true);
            requestd.put("Token", userInfo.get("Token"));

            // Same URL and identifier as _DownloadFile; the value _GetData returns is taken as the
            // raw response map.
            HashMap<String, HashMap> rawResponse = new EMNetJsonRequest<HashMap, HashMap>(ctx.getString(R.string.em_download_file_url), requestd, "_DownloadFile", true, null)
            {

                @Override
                protected HashMap ExtraBackgroundProcess(HashMap rawResponse, Object identifier, boolean newDataRequested) throws Exception
                {
                    if (rawResponse != null)
                    {
                        // The broadcast goes out inside the request, before the bytes are written
                        // to the table below.
                        Intent intent = new Intent(_DownBytes);
                        intent.putExtra("idArchivoDown", idImage);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }

                    return super.ExtraBackgroundProcess(rawResponse, identifier, newDataRequested);
                }
            }._GetData();

            HashMap data = rawResponse != null ? rawResponse.values().iterator().next() : null;

            if (data != null)
            {
                // Loads the existing row; a null list means no row for that id, and then nothing
                // is written.
                List<HashMap<String, Object>> ar = EMLocalRequest._Load(__TABLE_NAME,
                        GetColumnNames()[0]+","+GetColumnNames()[4],
                        new String[0],

                        "WHERE " + GetColumnNames()[0] + " ='" + escapeLiteral(idImage) + "'"
                );

                    // Conversion matches _DownloadFile: each text element is parsed to one signed
                    // byte.
                    List<String> bytes = (List<String>) data.get("Archivobytes");
                if(bytes!=null&&ar!=null){
                    byte[] fileBytes = new byte[bytes.size()];
                    for (int x = 0; x < bytes.size(); x++)
                        fileBytes[x] = Byte.parseByte(bytes.get(x));


                    // The loaded row map is reused with only t_byte replaced, and the update is
                    // keyed by idArchivo.
                    HashMap<String, Object> insertbyte = ar.get(0);
                    insertbyte.put(GetColumnNames()[4], fileBytes);


                    List<HashMap<String, Object>> imageinsert = new ArrayList<HashMap<String, Object>>();
                    imageinsert.add(insertbyte);

                    EMLocalRequest._UpdateTable(__TABLE_NAME, GetColumnNames()[0], imageinsert, null);
                }

            }
        }
    }

    /**
     * Loads every row's listing columns plus the bit column (1 when bytes are stored), newest
     * Registro first.
     */
    public static List<HashMap<String,String>> _GetInfoMain(){
        List<HashMap<String,String>> ar = EMLocalRequest._Load(__TABLE_NAME,
                GetColumnNames()[0]+","
                        +GetColumnNames()[2]+","
                        +GetColumnNames()[17]+","
                        +GetColumnNames()[8]+","
                        +GetColumnNames()[6]+","
                        +GetColumnNames()[7]+","
                        +GetColumnNames()[15]+", "
                        + "CASE WHEN "+GetColumnNames()[4]+" IS NULL THEN 0 ELSE 1 END AS bit",
                new String[0],
                "ORDER BY " + GetColumnNames()[17] + " DESC"
        );
        return ar;
    }


    /**
     * Syncs the server's file list into the table. The newest stored Registro is sent as dtMax;
     * each parsed item with an idArchivo and EnUso "1" is geocoded and sorted into new or updated,
     * and the background step then saves the new rows, updates the others and returns one map with
     * keys news and updates.
     */
    public static void _GetInfo(final Context ctx, EMDataRequest.EMIRequestResultHandler<List<HashMap<String, List>>> handler)
    {

        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_FIELDS);
        // Reads only the newest Registro; a non-null result is expected to hold a first row.
        List<HashMap<String, String>> vals = EMLocalRequest._Load(__TABLE_NAME, "", new String[]{GetColumnNames()[17]}, "ORDER BY " + GetColumnNames()[17] + " DESC LIMIT 1");
        String dateFormatted = null;
        if (vals != null && vals.get(0).get(GetColumnNames()[17]) != null)
        {
            // The pattern needs milliseconds and a zone after them, so a stored value without a
            // fractional part fails to parse; T is first turned into a space and a trailing Z into
            // the zone name UTC.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            String dateFormat = vals.get(0).get(GetColumnNames()[17]).replace("T", " ").replace("Z", "UTC");
            Date date = null;
            try
            {
                date = simpleDateFormat.parse(dateFormat);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // "/Date(n)/" wraps milliseconds since the epoch. A Registro that does not parse
            // leaves dtMax null, as with no stored Registro.
            if (date != null) dateFormatted = String.format("/Date(%s)/", date.getTime());
        }

        final HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, String> requestd = new HashMap<String, String>();
        requestd.put("idEmpresa", userInfo.get("idCompany"));
        requestd.put("idAplicacion", "7");
        requestd.put("identificador", "1");
        requestd.put("idUsuario", userInfo.get("idUser"));
        requestd.put("Pantalla", "1");
        requestd.put("Token", userInfo.get("Token"));
        requestd.put("dtMax", dateFormatted);
        // Filled by OnItemParsed as items arrive and read by the background step afterwards; they
        // belong to this one call.
        final List<HashMap<String, Object>> newImages = new ArrayList<HashMap<String, Object>>();
        final List<HashMap<String, Object>> updatedImages = new ArrayList<HashMap<String, Object>>();

        final Geocoder geocoder=new Geocoder(ctx);

        // The fourth argument is true only when no date was found for dtMax.
        EMNetJsonRequest<List<HashMap<String, List>>, HashMap<String, List>> request = new EMNetJsonRequest<List<HashMap<String, List>>, HashMap<String, List>>(ctx.getString(R.string.em_files_url), requestd, __TABLE_NAME, dateFormatted == null, handler)
        {
            @Override
            protected void OnItemParsed(HashMap<String, Object> data) throws Exception
            {
                if (data.get("idArchivo") != null && data.get("EnUso").equals("1"))
                {
                    // A null result means no stored row with that id, so the item goes to
                    // newImages; otherwise it goes to updatedImages.
                    List<HashMap<String, String>> imagen = EMLocalRequest._Load(__TABLE_NAME, "Registro", new String[]{}, "WHERE idArchivo ='" + escapeLiteral(data.get("idArchivo")) + "'");

                    String direccion1="";
                    List<Address> direccion=null;

                    try {

                        // Coordinates arrive as text in the item and are parsed before
                        // reverse-geocoding; a failure leaves the address as "".
                        direccion=geocoder.getFromLocation(Double.parseDouble((String) data.get("Latitud")),Double.parseDouble((String) data.get("Longitud")), 1);

                    }catch (Exception e){

                        e.printStackTrace();

                        Log.d("Error","Error en geocoder:"+e.toString());

                    }
                    if (direccion!=null&&direccion.size()>0){

                        Address obj = direccion.get(0);
                        if (obj.getLocality() != null) {
                            direccion1 = String.format("%s, %s", obj.getMaxAddressLineIndex() >= 0 ? obj.getAddressLine(0) : "", obj.getLocality());
                        } else {
                            direccion1 = String.format("%s", obj.getMaxAddressLineIndex() >= 0 ? obj.getAddressLine(0) : "No Disponible");
                        }


                    }


                    // The address is stored on the item so it is saved in the direccion column
                    // with the rest of the row.
                    data.put("direccion",direccion1);

                    if (imagen == null) newImages.add(data);
                    else updatedImages.add(data);
                }
            }

            @Override
            protected List<HashMap<String, List>> ExtraBackgroundProcess(HashMap<String, List> rawResponse, Object identifier, boolean newDataRequested) throws Exception
            {
                // New rows are inserted with the full column list; existing ones are updated keyed
                // by idArchivo.
                if (newImages.size() > 0)
                    EMLocalRequest._Save(__TABLE_NAME, newImages, GetColumnNames());
                if (updatedImages.size() > 0)
                    EMLocalRequest._UpdateTable(__TABLE_NAME, GetColumnNames()[0], updatedImages, null);
                List<HashMap<String, List>> retorno = new ArrayList<HashMap<String, List>>();
                HashMap<String, List> newRet = new HashMap<String, List>();
                newRet.put("news", newImages);
                newRet.put("updates", updatedImages);
                retorno.add(newRet);
                return retorno;
            }
        };

        request.execute();

    }

    /**
     * Loads the t_byte column of the row whose idArchivo matches.
     */
    public static List<HashMap<String,Object>> __getInfoImage(String idImagen){

        List<HashMap<String, Object>> ar = EMLocalRequest._Load(__TABLE_NAME,
                "",
                new String[]{GetColumnNames()[4]},
                "WHERE " + GetColumnNames()[0] + " ='" + escapeLiteral(idImagen) + "'");

        return ar;

    }

    /**
     * Clears t_byte, keeping the row, for images already uploaded (flag '1') whose Registro is
     * earlier than now minus 30 days as converted by GeneralInfo._UniversalDateToLocal. The test
     * compares text, so it follows the ordering of the Registro strings.
     */
    public static void _DeleteImages(){
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH,-30);
    long days30= calendar.getTimeInMillis();
    String delete30days = GeneralInfo._UniversalDateToLocal(new Date(days30));

        String sql="UPDATE "+ ImageUpload.__TABLE_NAME+" SET "+GetColumnNames()[4]+"=null WHERE "+GetColumnNames()[8]+
                " = '1' AND "+GetColumnNames()[17]+" <'"+delete30days+"'";

        EMDebug._I("delete","images");
        EMLocalRequest._Perform(sql);

    }

    /**
     * Lists uploaded rows (flag '1') whose t_byte is NULL or empty and whose Registro is after the
     * same 30-day cutoff _DeleteImages uses, so bytes cleared by age are not listed again.
     */
    public static List<HashMap<String, Object>> _Downloadbytes(){

        EMLocalRequest._CreateTable(__TABLE_NAME, ImageUpload.__TABLE_FIELDS);

        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.DAY_OF_MONTH,-30);

        long days30= calendar.getTimeInMillis();

        String download30days = GeneralInfo._UniversalDateToLocal(new Date(days30));



        List<HashMap<String, Object>> data=EMLocalRequest._Load(__TABLE_NAME,
                GetColumnNames()[0]+","+GetColumnNames()[4]+","+GetColumnNames()[8],
                new String[0],
                "WHERE ((("+GetColumnNames()[4]+" IS NULL OR "+GetColumnNames()[4]+"='') AND "+GetColumnNames()[17]+" >'"+download30days+"')"+
                        " AND "+GetColumnNames()[8]+"='1')");
        return data;
    }

    /**
     * Returns "1" when the row's t_byte is not NULL and "0" when it is; the row is expected to
     * exist, as its first result is read directly.
     */
    public static String _getDisp(String idArchivo){
        List<HashMap<String,String>> data = EMLocalRequest._Load(__TABLE_NAME,
                "CASE WHEN "+GetColumnNames()[4]+" IS NULL THEN 0 ELSE 1 END AS bit",
                new String[0],
                "WHERE " +GetColumnNames()[0] + " ='" + escapeLiteral(idArchivo) + "'");
        return data.get(0).get("bit");
    }

    public static List<HashMap<String,String>> _GetImages(String key){

        return LoadImages(key);

    }
    /**
     * Matches Descripcion containing the key anywhere, newest Registro first: an empty key gives
     * '%%' and matches every non-null Descripcion, and a null key gives the text '%null%'.
     */
    public static List<HashMap<String, String>> LoadImages(String key)
    {
        // quotes are doubled so the search text cannot break out of the SQL literal
        String safeKey = key != null ? key.replace("'", "''") : null;
        List<HashMap<String, String>> newRet = EMLocalRequest._Load(
                __TABLE_NAME, "",
                new String[]{GetColumnNames()[0]+","
                        +GetColumnNames()[2]+","
                        +GetColumnNames()[17]+","
                        +GetColumnNames()[6]+","
                        +GetColumnNames()[7]+","
                        +GetColumnNames()[8]+","
                        +GetColumnNames()[15]},
                "WHERE " + GetColumnNames()[2] + " LIKE " + "'%" + safeKey + "%'" + " ORDER BY " + GetColumnNames()[17] + " DESC");
        return newRet;
    }
}
