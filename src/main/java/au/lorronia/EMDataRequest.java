package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Gestor para todas aquellas transacciones de datos desde una URL especificada en el constructor.
 * El modo de transferencia de datos puede ser tanto GET como POST.
 * El resultado de una ejecución puede ser obtenida de forma síncrona o asíncrona, usando los
 * métodos
 * que tienen implementación.
 *
 * <p><u>Usando una ejecución asíncrona</u>
 * <br>Lanzar una ejecución asíncrona requiere de una implementación de
 * {@link au.lorronia.EMDataRequest.EMIRequestResultHandler} (y su respectiva llamada a
 * {@link this#_SetCallback(EMIRequestResultHandler<ResultT>)}) o meter directamente el método
 * {@link this#_Build(HashMap<String, Object>...)} dentro de un {@link AsyncTask} para aprovechar
 * su modelo de
 * ejecución sobre un hilo separado al que se esté utilizando en ese momento.
 * Cuando se obtengan datos desde el método {@link this#ParseDidEnd()} debe enviarse el resultado
 * de la operación al {@link EMIRequestResultHandler}.
 *
 * @param <ResultT>  Tipo de datos que se envia al handler.
 * @param <RequestT> Clase con formato para la lectura del InputStream.
 */
public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<HashMap<String,
        Object>, Integer, ResultT> {

    /**
     * Método GET de transmisión.
     */
    public static final short _GET = 0;
    /**
     * Método POST de transmisión.
     */
    public static final short _POST = 1;

    /**
     * Encargado de recibir la ejecución de la transmisión de la información.
     */
    protected EMIRequestResultHandler<ResultT> __delegate;
    /**
     * Representa un objeto informado por la implementación para ser enviado al
     * {@link EMIRequestResultHandler} una vez finalizados todos los procesos.
     */
    protected Object __identifier;
    /**
     * Indica si los parámetros de la petición se enviaron correctamente.
     */
    protected boolean __response;
    /**
     * Conjunto de cabeceras extras a incorporar en la petición realizada.
     */
    protected final HashMap<String, String> __requestHeaders;
    /**
     * Razón a partir del cuál falla el envío de los datos.
     */
    private EMException __requestError;
    /**
     * Especificación del tipo de transmisión a realizar. Los diferentes modos de envío se
     * encuentran en los campos {@link this#_GET} y {@link this#_POST}.
     */
    public short _requestMethod;
    /**
     * Estructura que almacena los parámetros iniciales.
     */
    protected final HashMap<String, Object> __defaultParams;
    /**
     * Indica si debe ser o no un proceso de ejecución en Background.
     */
    private boolean __background;
    /**
     * URL hacia donde debe encaminarse la petición.
     */
    private final String requestUrl;

    /**
     * Constructor invitado.
     *
     * @param url Dirección a donde se quiere encaminar la petición.
     */
    public EMDataRequest(String url) {
        // POST is set as the default first. BuildRequestUrl may switch the method to GET, so it
        // has to run after this line.
        this.__response = false;
        this.__requestHeaders = new HashMap<>();
        this._requestMethod = _POST;
        this.__defaultParams = new HashMap<>();
        this.__background = true;

        // Must come after the method assignment above, or a trailing '?' would be overridden back
        // to POST.
        requestUrl = BuildRequestUrl(url);
    }

    /**
     * Constructor abierto.
     *
     * @param url         Dirección a donde se quiere encaminar la petición.
     * @param __background Indica si debe ejecutarse el procesamiento en un hilo separado al que se esté
     *                     utilizando en el momento de realizar la ejecución.
     */
    public EMDataRequest(String url, boolean __background) {
        this.__response = false;
        this.__requestHeaders = new HashMap<>();
        this._requestMethod = _POST;
        this.__defaultParams = new HashMap<>();

        // Also runs after the POST default, so a trailing '?' still selects GET.
        requestUrl = BuildRequestUrl(url);
        this.__background = __background;
    }

    /**
     * Construye la URL a apuntar por la conexión.
     *
     * @param url URL recibida por parámetro.
     * @return URL construida a partir de la recibida por parámetro.
     */
    private String BuildRequestUrl(String url) {
        String newUrl = url;
        // A trailing '?' marks a GET request. Only that last '?' is removed: "a?b?" becomes "a?b".
        if (url.endsWith("?")) {
            newUrl = url.substring(0, url.length() - 1);
            this._requestMethod = _GET;
        }
        return newUrl;
    }

    /**
     * Establecer propiedades de la petición.
     *
     * @param headers Ver {@link this#__requestHeaders}.
     */
    public final void _SetRequestHeaders(HashMap<String, String> headers) {
        __requestHeaders.putAll(headers);
    }

    /**
     * Prepara el objeto de conexión con todos los parámetros iniciados hasta el momento para
     * proceder a la lectura de la información del {@link InputStream} del tipo indicado según
     * la configuración.
     * El campo {@link this#_requestMethod} determina la forma de procesamiento de la
     * transacción.
     *
     * @param params Valor de los parámetros para la HttpUrlConnection. Si por Defecto se
     *               configura HttpUrlConnection.POST y el DoOutput en TRUE.
     * @return Objeto de conexión con parámetros de transacción.
     */
    private HttpURLConnection BuildRequest(HashMap<String, Object> params) {
        //Agresivamente prepara la request
        this.PrepareRequest();
        // PrepareRequest has already run, so subclasses can add headers or default params before
        // they are read below.
        String rawRequestUrl = this.requestUrl;

        // Almacena la URL asignada
        URL url;
        HttpURLConnection connection = null; // Objeto de conexión con la dirección

        // For GET, every parameter goes into the encoded query. Values are concatenated with "",
        // so a null becomes the text "null". Key order follows HashMap iteration.
        if (params != null && _requestMethod == _GET) {
            // Usa un encoded de la url
            Uri.Builder builder = new Uri.Builder();

            for (String key : params.keySet())
                builder.appendQueryParameter(key, "" + params.get(key));

            // For example, a=1 gives "?a=1" appended to the URL, or "&a=1" when it already has a
            // query, and no params add nothing; the params are then dropped so no body is written.
            String query = builder.build().getEncodedQuery();
            if (query != null) rawRequestUrl += (rawRequestUrl.contains("?") ? "&" : "?") + query;
            EMDebug._W(this.getClass().getName(), rawRequestUrl);

            // El contenido de los parametros va todo en el query
            params = null;
        }

        // Genera la URL de conexión
        try {
            url = new URL(rawRequestUrl);

            connection = (HttpURLConnection) url.openConnection();
            // Connect timeout of 5000 ms.
            connection.setConnectTimeout(5000);
            // Output is enabled only for POST, and only POST reaches the body-writing block below.
            connection.setDoOutput(_requestMethod == _POST);
        } catch (MalformedURLException e) {
            SaveError(new EMException(1,
                    "BuildRequest: URL incorrecta", e));
            return null;
        } catch (IOException e) {
            SaveError(new EMException(2,
                    "BuildRequest: Error al intentar abrir la conexion", e));
            return null;
        }

        // Genera el método de petición
        try {
            connection.setRequestMethod(_requestMethod == _GET ? "GET" : "POST");
        } catch (ProtocolException e) {
            SaveError(new EMException(3,
                    "BuildRequest: Error al establecer el método de petición", e));
            return null;
        }

        // Establece cabeceras
        if (__requestHeaders != null)
            for (String key : __requestHeaders.keySet())
                connection.setRequestProperty(key, __requestHeaders.get(key));

        // Reached only for POST. GetData always passes __defaultParams, so a POST always sends a
        // JSON body; an empty map is sent as "{}".
        if (params != null) {
            OutputStream os;
            String jsonString = null;

            // Estos flags indican el paso en el
            // que falla la decodificación
            boolean dos, de, wr;
            // The flags record how far the write got, so the catch can name the failed step: 4
            // opening the stream, 5 serializing, 6 writing, 7 flushing.
            dos = de = wr = false;
            try {
                // Getting the output stream opens the connection to the server.
                os = connection.getOutputStream();
                dos = true;
                Gson gson = new Gson();
                jsonString = gson.toJson(params);

                de = true;
                // Si no ha salido con excepción aquí
                // es porque el JSON está bien
                os.write(jsonString.getBytes("UTF8"));
                wr = true;

                os.flush();
                os.close();
                // Set only after the body has been flushed and closed.
                __response = true;
                EMDebug._W(this.getClass().getName(), String.format("%s%s", rawRequestUrl,
                        jsonString));
            } catch (Exception ex) {
                EMDebug._W(this.getClass().getName(), rawRequestUrl);
                if (!dos) {
                    SaveError(new EMException(4,
                            "BuildRequest: Error al recuperar el canal para escribir parametros",
                            ex));
                } else if (!de) {
                    SaveError(new EMException(5,
                            "BuildRequest: Estructura de parametros incorrecta", ex));
                } else if (!wr) {
                    SaveError(new EMException(6,
                            "BuildRequest: Error al escribir los parametros de la peticion", ex));
                } else if (!__response) {
                    SaveError(new EMException(7,
                            "BuildRequest: Error al enviar los parametros de la peticion", ex));
                } else {
                    SaveError(new EMException(8,
                            "BuildRequest: Imposible procesar parametros", ex));
                }

                // Any failure returns null. GetData then skips reading and hands the saved error
                // to ParseDidEnd.
                return null;
            }
        }

        return connection;
    }

    /**
     * Obtener un error que encaje con el formato de respuesta por parte del servidor.
     * Dejar la implementación abierta hasta que no haya más casos para parsear errores.
     *
     * @param reader Puntero a los datos de la respuesta.
     * @return Error con formato a partir del Json recibido.
     * @throws Exception En caso de que no se puede extraer un formato de error definido.
     */
    protected Exception BuildJsonError(JsonReader reader) throws Exception {
        // Expects the reader to be inside an object. It keeps the last "message" string, skips
        // every other value, and uses this default when no message is present.
        String message = "Error recibido desde el servidor";

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("message"))
                message = reader.nextString();
            else {
                reader.skipValue();
            }
        }
        return new Exception(message);
    }

    /**
     * Se genera un objecto EMException y se almacena en {@link this#__requestError}
     *
     * @param e Excepción generada.
     */
    protected void SaveError(EMException e) {
        // Only the last error is kept; a later failure overwrites an earlier one.
        __requestError = e;
    }

    @Override
    protected ResultT doInBackground(HashMap<String, Object>... param) {
        // The param array is ignored. GetData reads __defaultParams, which _Build has already
        // filled.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        return GetData();
    }

    @Override
    protected void onPostExecute(ResultT recordList) {
        // Runs on the UI thread only after a background execute. RequestDidEnd is reached only
        // from here, so the synchronous path never notifies the delegate.
        RequestDidEnd(recordList);
    }

    /**
     * Recuperar de forma síncrona la información pertinente a la transacción de datos.
     * <p>
     * Ante cualquier fallo en la recepción o envío de datos, éstos se almacenarán en
     * {@link this#__requestError}.
     * Primero se establece la conexión llamando a {@link this#BuildRequest(HashMap)}. En
     * caso de estar establecida dicha conexión y conocer un {@link InputStream} para recibir
     * los datos se debe implementar {@link this#ParseBegan()}. Luego se leen los datos con
     * {@link this#ReadRequestStream(InputStream, int)}. Por último se implementa
     * {@link this#ParseDidEnd(Object, EMException)} para recuperar los datos como
     * corresponda.
     *
     * @return Estructura implementada con los datos parseados.
     */
    protected ResultT GetData() {
        RequestT record = null;

        // A null connection means BuildRequest has already saved the error.
        HttpURLConnection connection = BuildRequest(__defaultParams);
        if (connection != null) {
            InputStream inStream = GetStreamFromRequest(connection);

            if (inStream != null) {
                // ParseBegan runs only when a response stream was obtained.
                ParseBegan();

                try {
                    // getContentLength returns -1 when the server sends no length.
                    record = ReadRequestStream(inStream, connection.getContentLength());
                } catch (Exception e) {
                    // Code 9 is also used by GetStreamFromRequest, so this code alone does not
                    // tell which step failed.
                    SaveError(new EMException(9,
                            "GetData: Error al leer los datos recibidos", e));
                }
            }
        }

        ResultT result = null;
        try {
            // Always runs, even after a failure, with record null and the saved error, so
            // implementations must handle both.
            result = ParseDidEnd(record, __requestError);
        } catch (Exception e) {
            SaveError(new EMException(14,
                    "ParseDidEnd: Error al procesar los datos recuperados", e));
        }

        // The error is printed here but kept, so RequestDidEnd can still pass it to the delegate.
        if (__requestError != null)
            __requestError.printStackTrace();

        return result;
    }

    /**
     * Prepara el {@link ByteBuffer} y lee a través del {@link InputStream} en
     * un buffer el contenido de la descarga.
     *
     * @param inputStream Flujo de entrada.
     * @param fileLength Tamaño del archivo descargado
     * @return {@link ByteBuffer} con el contenido del archivo en bytes. En caso de error no se
     * llega a devolver información.
     */
    private ByteBuffer DownloadFile(InputStream inputStream, int fileLength) {
        long total = 0;
        byte data[] = new byte[4096];
        int count;
        // ByteBuffer.allocate throws IllegalArgumentException for a negative size, such as the -1
        // used for an unknown length.
        ByteBuffer buffer = ByteBuffer.allocate(fileLength);

        try {
            while ((count = inputStream.read(data)) != -1) {
                // Cancellation is checked after each chunk; the stream is closed and null is
                // returned.
                if (isCancelled()) {
                    inputStream.close();
                    return null;
                }
                // Progress is a percentage: 2048 of 8192 bytes read gives 25. It is skipped when
                // the length is unknown.
                total += count;

                // publishing the progress....
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                buffer.put(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return buffer;
    }

    /**
     * En caso de existir un manejador se comunica a éste qué es lo que ha devuelto el servicio.
     *
     * @param result Datos obtenidos desde el servidor, si los hay.
     */
    protected void RequestDidEnd(ResultT result) {
        // The delegate gets the identifier, the result and the last error. Both references are
        // then cleared, so a second call notifies nobody.
        if (this.__delegate != null)
            this.__delegate.RequestEnd(__identifier, result, __requestError);
        __delegate = null;
        __identifier = null;
    }

    protected void PrepareRequest() {
    }

    /**
     * Obtiene un flujo de entrada con formato binario desde la respuesta recibida.
     *
     * @param connection Conexión con los parametros de la dirección.
     * @return Flujo de entrada para recuperar los datos retornados por el servicio.
     */
    private InputStream GetStreamFromRequest(HttpURLConnection connection) {
        InputStream inStream = null;

        if (connection != null) {
            try {
                // HttpURLConnection throws IOException here for error statuses such as 404, so
                // those responses end as code 9.
                inStream = connection.getInputStream();
            } catch (IOException e) {
                SaveError(new EMException(9,
                        "StreamRequest: Error al extraer los datos de respuesta", e));
            }
        }

        return inStream;
    }

    /**
     * Parsear los datos recibidos en el {@link InputStream} en el tipo de dato indicado.
     *
     * @param reader Contenido de la respuesta del servicio.
     * @return Modelo de datos parseados decodificados a partir de la respuesta recibida.
     * @throws Exception En caso de que fallase la lectura de la respuesta.
     */
    protected abstract RequestT ReadRequestStream(InputStream reader, int contentLength)
            throws Exception;

    /**
     * Parsear los datos recibidos una vez hayan sido decodificados por la implementación de {@link
     * this#ReadRequestStream(InputStream, int)} ejecutada por este mismo método.
     *
     * @param reader Estructura contenedora de los datos recibidos desde la respuesta.
     * @param error  Cualquier error producido durante la ejecución.
     * @return Estructura o lista de datos próxima a ser retornada como resultado.
     * @throws Exception Cuando no hay forma de procesar los datos recibidos.
     */
    protected abstract ResultT ParseDidEnd(RequestT reader, EMException error) throws Exception;

    /**
     * Indicar dónde debe almacenarse el delegado. Implementaciones concretas pueden elegir si
     * hacerlo o no estático.
     *
     * @param delegate Manejador del resultado de la transacción.
     * @return La petición configurada.
     */
    public abstract EMDataRequest<ResultT, RequestT> _SetCallback(EMIRequestResultHandler<ResultT>
                                                                          delegate);

    /**
     * Lanza el proceso de recuperar datos, de forma síncrona o asíncrona.
     * En caso de lanzar una ejecución concreta se va a sobrescribir cualquier parámetro
     * que coincida con los ya existentes en {@link this#__defaultParams}.
     * <p></p>
     * El procesamiento de la petición está en {@link this#GetData() }
     * <p></p>
     *
     * @param params Estructura con parámetros a configurar adicionalmente. Los campos
     *               configurados aquí.
     *               Además, como éste método puede ser usado múltiples veces no es necesario
     *               configurar aquí todos los parámetros
     *               ya que pueden existir ya de antes.
     * @return Estructura con los datos recogidos desde la respuesta, o null si la ejecución
     * es asíncrona.
     */
    @SafeVarargs
    public final ResultT _Build(HashMap<String, Object>... params) {
        // Only the first map is merged; any further maps are ignored. Matching keys are
        // overwritten, and the merged values stay for later calls.
        if (params != null && params.length > 0) {
            final HashMap<String, Object> map = params[0];
            if (map != null)
                __defaultParams.putAll(map);
        }

        ResultT result = null;
        if (__background) {
            // execute returns at once, so null is returned and the result arrives through
            // onPostExecute. An AsyncTask runs only once, so a second background _Build on the
            // same instance throws IllegalStateException.
            execute(__defaultParams);
        } else {
            // Synchronous path: it runs on the calling thread, which therefore must not be the
            // main thread, and the delegate is not called.
            result = GetData();
        }
        return result;
    }

    /**
     * Método para obtener la información desde el servicio invocado sin necesidad de deber
     * configurar nada adicional.
     * <p>
     * Si se quiere implementar una llamada al método dentro de un AsyncTask<> no es necesario
     * utilizar {@link this#_Build() }
     *
     * @return Datos retornados desde el servidor.
     */
    @Deprecated
    public final ResultT _GetData() {
        // Skips _Build, so only the params already in __defaultParams are sent, and the call
        // always runs on the current thread.
        return GetData();
    }

    /**
     * Acción previa a {@link this#GetData()}; no añade comportamiento.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Un AsyncTask<> tiene este método que puede hacer indicar el progreso de una llamada
     * a través de una notificación usando {@link this#publishProgress(Object...)} (que es lo
     * que habría que hacer cada vez que una porción de bits fuera recuperada).
     *
     * @param values Valor de referencia del progreso.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values come from the readers' publishProgress calls as percentages from 0 to 100.
        super.onProgressUpdate(values);
    }

    /**
     * Comportamiento por defecto comienza justo cuando se ha levantado la conexión y se espera
     * confirmación para recibir datos en paralelo.
     */
    protected void ParseBegan() {
    }

    /**
     * Controlador para la finalización del proceso transaccional.
     */
    public static interface EMIRequestResultHandler<ResultT> {
        /**
         * Recibe el {@link EMDataRequest#__identifier} y la estructura de datos que devuelve la
         * transacción.
         *
         * @param object Identificador del proceso.
         * @param result  Estructura de datos.
         * @param error  En caso de haber cualquier excepción aquí va.
         */
        public void RequestEnd(Object object, ResultT result, Object error);
    }
}
