// Stand-in for the app's backend, which can't be had here: one small HTTP server on this machine
// that reads the JSON the app posts and answers in the shapes the app parses, from what it has
// been sent (kept in memory). Users and branches come from users.json and branches.json beside it.
// Run it alone with: java -cp <classes and gson> standin.BackendServer [port]
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class BackendServer {
    /** The port of the addresses in res/values/strings.xml. */
    public static final int PORT = 18765;

    /** Nulls are written, so every file record carries the same fields. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The posted fields a file record keeps: the app's ImageUpload columns less those the device fills (t_byte, direccion). */
    private static final String[] FILE_FIELDS = {"Nombre", "Descripcion", "Altitud", "Latitud", "Longitud", "Extension",
            "Pantalla", "idAplicacion", "idEmpresa", "idUnidad"};

    /** Every file registered, by idArchivo, with its bytes under "Archivobytes" once sent. */
    public final Map<Integer, Map<String, Object>> _files = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The +RESP frames of every position sent. */
    public final List<String> _frames = Collections.synchronizedList(new ArrayList<>());
    /** The parameters of every Firebase token sent. */
    public final List<Map<String, Object>> _tokens = Collections.synchronizedList(new ArrayList<>());

    private final List<Map<String, Object>> users = ReadList("users.json");
    private final List<Map<String, Object>> branches = ReadList("branches.json");
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::Handle);
        server.start();
    }

    public static BackendServer _Start(int port) throws IOException {
        return new BackendServer(port);
    }

    public void _Stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        _Start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port);
    }

    private static List<Map<String, Object>> ReadList(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<Map<String, Object>>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a file under a new id, as NuevoArchivoAPP does, as a record of the same fields whatever was posted. */
    public int _NewFile(Map<String, Object> details) {
        synchronized (_files) {
            int id = _files.size() + 1;
            String now = Now();
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("idArchivo", String.valueOf(id));
            for (String field : FILE_FIELDS) file.put(field, details.get(field));
            file.put("Identificador", details.get("identificador"));
            file.put("Registro", now);
            file.put("Modificacion", now);
            file.put("ArchivoDisponible", "0");
            file.put("EnUso", "1");
            _files.put(id, file);
            return id;
        }
    }

    /** Stores the bytes of a registered file, as EditarArchivoAPP does; false for an unknown id. */
    public boolean _SetBytes(int id, List<Integer> bytes) {
        Map<String, Object> file = _files.get(id);
        if (file == null) return false;
        file.put("Archivobytes", bytes);
        file.put("ArchivoDisponible", "1");
        file.put("Modificacion", Now());
        return true;
    }

    /** Registro's form, in UTC. */
    private static SimpleDateFormat RegistroFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String Now() {
        return RegistroFormat().format(new Date());
    }

    private void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() { }.getType());
        }
        if (request == null) request = new HashMap<>();

        Object answer;
        try {
            answer = Answer(operation, request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Reply(exchange, 500, "{\"message\":\"" + e + "\"}");
            return;
        }
        // Routes come as a bare array; every other reply is one object keyed by "<operation>Result".
        Map<String, Object> wrapped = new HashMap<>();
        wrapped.put(operation + "Result", answer);
        Reply(exchange, 200, GSON.toJson(operation.equals("ObtenerRutas") ? answer : wrapped));
    }

    private static void Reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object Answer(String operation, Map<String, Object> request) {
        switch (operation) {
            case "LoginUsuarioV2":
                for (Map<String, Object> user : users) {
                    if (user.get("Usuario").equals(request.get("Usuario")) && user.get("Contrasena").equals(request.get("Contrasena"))) {
                        Map<String, Object> session = new LinkedHashMap<>(user);
                        session.remove("Contrasena");
                        session.put("Token", UUID.randomUUID().toString());
                        return session;
                    }
                }
                return null;
            case "ObtenerSucursales":
                List<Map<String, Object>> companyBranches = new ArrayList<>();
                for (Map<String, Object> branch : branches) {
                    if (branch.get("idEmpresa").equals(request.get("idEmpresa"))) companyBranches.add(branch);
                }
                return companyBranches;
            case "NuevoArchivoAPP":
                return String.valueOf(_NewFile(request));
            case "EditarArchivoAPP":
                List<Integer> bytes = new ArrayList<>();
                for (Object b : (List<?>) request.get("ArchivoByte")) bytes.add(((Number) b).intValue());
                return _SetBytes(Integer.parseInt(String.valueOf(request.get("idArchivo"))), bytes) ? "1" : "0";
            case "DescargarArchivo":
                Map<String, Object> file = _files.get(Integer.parseInt(String.valueOf(request.get("idArchivo"))));
                if (file == null) return null;
                Map<String, Object> copy = new LinkedHashMap<>(file);
                if (!Boolean.TRUE.equals(request.get("bytes"))) copy.remove("Archivobytes");
                return copy;
            case "ObtenerArchivos":
                return CompanyFiles(String.valueOf(request.get("idEmpresa")), (String) request.get("dtMax"));
            case "Tramas":
                for (Object frame : (List<?>) request.get("Tramas")) _frames.add((String) frame);
                return "1";
            case "Token":
                _tokens.add(request);
                return "1";
            case "ObtenerDireccionLista":
                List<Map<String, Object>> places = new ArrayList<>();
                for (Object point : (List<?>) request.get("ListaDePuntos")) {
                    Map<?, ?> p = (Map<?, ?>) point;
                    Map<String, Object> place = new LinkedHashMap<>();
                    place.put("Id", p.get("Id"));
                    place.put("Ubicacion", NearestBranch(Double.parseDouble((String) p.get("Latitud")), Double.parseDouble((String) p.get("Longitud"))).get("Direccion"));
                    places.add(place);
                }
                return places;
            case "ObtenerRutas":
                List<?> from = (List<?>) request.get("origen");
                List<?> to = (List<?>) request.get("destino");
                Map<String, Object> route = new LinkedHashMap<>();
                route.put("origen", from);
                route.put("destino", to);
                route.put("DistanciaKm", String.format(java.util.Locale.ROOT, "%.3f", Kilometres(
                        ((Number) from.get(0)).doubleValue(), ((Number) from.get(1)).doubleValue(),
                        ((Number) to.get(0)).doubleValue(), ((Number) to.get(1)).doubleValue())));
                return Collections.singletonList(route);
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    /** The company's files without their bytes; with dtMax ("/Date(ms)/") only those registered after it. */
    private List<Map<String, Object>> CompanyFiles(String idCompany, String dtMax) {
        long after = dtMax == null ? Long.MIN_VALUE : Long.parseLong(dtMax.replaceAll("\\D", ""));
        SimpleDateFormat format = RegistroFormat();
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (_files) {
            for (Map<String, Object> file : _files.values()) {
                try {
                    if (!idCompany.equals(file.get("idEmpresa")) || format.parse((String) file.get("Registro")).getTime() <= after) continue;
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
                Map<String, Object> copy = new LinkedHashMap<>(file);
                copy.remove("Archivobytes");
                result.add(copy);
            }
        }
        return result;
    }

    private Map<String, Object> NearestBranch(double latitude, double longitude) {
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> branch : branches) {
            double km = Kilometres(latitude, longitude, Double.parseDouble((String) branch.get("Latitud")), Double.parseDouble((String) branch.get("Longitud")));
            if (km < best) {
                best = km;
                nearest = branch;
            }
        }
        return nearest;
    }

    /** Great-circle distance (haversine). */
    private static double Kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
