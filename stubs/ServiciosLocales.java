/*
 * STAND-IN (servicios de prueba): reemplaza en esta máquina a los tres servicios externos que la
 * app usa y que aquí no se alcanzan. No es código de la app ni de esos servicios.
 *   - API de productos (API_BASE_URL):   GET /products -> lista de stubs/datos/productos.json
 *   - API de correo (RESEND_BASE_URL):   POST /emails  -> exige "Authorization: Bearer <clave>" y
 *     los campos from/to/subject/html; imprime el correo y lo guarda en stubs/correos/
 *   - Consulta de documentos (DECOLECTA_BASE_URL): GET /v1/reniec/dni?numero= y
 *     GET /v1/sunat/ruc?numero= -> busca en stubs/datos/documentos.tsv (404 si no está)
 * Puertos y claves: los de local.properties, o los de local.properties.example si no existe.
 * Solo escucha en 127.0.0.1. Uso: java stubs/ServiciosLocales.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Starts three loopback HTTP servers, one for each base URL in the properties file, and routes one
 * path prefix on each to its handler. Any RuntimeException a handler throws, such as a JSON parse
 * error, is turned into a 400 response carrying the exception's message.
 */
public class ServiciosLocales {

    private static final Path DATOS = Paths.get("stubs", "datos");
    private static final Path CORREOS = Paths.get("stubs", "correos");

    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        Path archivo = Paths.get("local.properties");
        if (!Files.exists(archivo)) {
            archivo = Paths.get("local.properties.example");
        }
        try (var lector = Files.newBufferedReader(archivo, StandardCharsets.UTF_8)) {
            conf.load(lector);
        }
        String claveCorreo = conf.getProperty("RESEND_API_KEY", "").trim();
        String claveDocumentos = conf.getProperty("DECOLECTA_API_KEY", "").trim();

        servidor(conf, "API_BASE_URL", "/products", ex -> productos(ex));
        servidor(conf, "RESEND_BASE_URL", "/emails", ex -> correo(ex, claveCorreo));
        servidor(conf, "DECOLECTA_BASE_URL", "/v1/", ex -> documento(ex, claveDocumentos));
        System.out.println("Servicios de prueba listos (Ctrl+C para terminar).");
    }

    interface Manejador {
        void atender(HttpExchange ex) throws IOException;
    }

    private static void servidor(Properties conf, String clave, String ruta, Manejador manejador)
            throws IOException {
        URI url = URI.create(conf.getProperty(clave, "").trim());
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        http.createContext(url.getPath().replaceAll("/$", "") + ruta, ex -> {
            try {
                manejador.atender(ex);
            } catch (RuntimeException e) {
                responder(ex, 400, "{\"message\":\"" + e.getMessage() + "\"}");
            }
        });
        http.start();
        System.out.println(clave + " -> " + url);
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    private static boolean autorizado(HttpExchange ex, String clave) {
        return !clave.isEmpty() && ("Bearer " + clave).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    private static void productos(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            responder(ex, 405, "{\"message\":\"Method not allowed\"}");
            return;
        }
        responder(ex, 200, Files.readString(DATOS.resolve("productos.json"), StandardCharsets.UTF_8));
    }

    private static void correo(HttpExchange ex, String clave) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            responder(ex, 405, "{\"message\":\"Method not allowed\"}");
            return;
        }
        if (!autorizado(ex, clave)) {
            responder(ex, 401, "{\"message\":\"API key is invalid\"}");
            return;
        }
        Object leido = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).valor();
        if (!(leido instanceof Map)) {
            responder(ex, 422, "{\"message\":\"Body must be a JSON object\"}");
            return;
        }
        Map<?, ?> correo = (Map<?, ?>) leido;
        // This check requires `html`, whereas Resend also accepts a plain `text` body in its
        // place, so a request that sends only `text` gets a 422 here.
        for (String campo : new String[]{"from", "to", "subject", "html"}) {
            if (correo.get(campo) == null) {
                responder(ex, 422, "{\"message\":\"Missing `" + campo + "` field\"}");
                return;
            }
        }
        String id = UUID.randomUUID().toString();
        String texto = String.valueOf(correo.get("html")).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        Files.createDirectories(CORREOS);
        Files.writeString(CORREOS.resolve(id + ".html"), "<!-- Para: " + correo.get("to") + " | Asunto: "
                + correo.get("subject") + " -->\n" + correo.get("html") + "\n", StandardCharsets.UTF_8);
        System.out.println("CORREO para " + correo.get("to") + " | " + correo.get("subject") + "\n  " + texto
                + "\n  (guardado en " + CORREOS.resolve(id + ".html") + ")");
        responder(ex, 200, "{\"id\":\"" + id + "\"}");
    }

    /** Registro: cada línea "dni|ruc", número y campos separados por tabuladores. */
    private static void documento(HttpExchange ex, String clave) throws IOException {
        if (!autorizado(ex, clave)) {
            responder(ex, 401, "{\"message\":\"Invalid token\"}");
            return;
        }
        String ruta = ex.getRequestURI().getPath();
        String tipo = ruta.endsWith("/reniec/dni") ? "dni" : ruta.endsWith("/sunat/ruc") ? "ruc" : "";
        String consulta = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String numero = consulta.startsWith("numero=") ? consulta.substring(7) : "";
        for (String linea : Files.readAllLines(DATOS.resolve("documentos.tsv"), StandardCharsets.UTF_8)) {
            String[] c = linea.split("\t");
            if (c.length < 3 || !c[0].equals(tipo) || !c[1].equals(numero)) {
                continue;
            }
            if (tipo.equals("dni")) {
                responder(ex, 200, "{\"document_number\":\"" + c[1] + "\",\"full_name\":\"" + c[2] + "\"}");
            } else {
                responder(ex, 200, "{\"numero_documento\":\"" + c[1] + "\",\"razon_social\":\"" + c[2]
                        + "\",\"direccion\":\"" + c[3] + "\",\"distrito\":\"" + c[4] + "\",\"provincia\":\""
                        + c[5] + "\",\"departamento\":\"" + c[6] + "\"}");
            }
            return;
        }
        responder(ex, 404, "{\"message\":\"Documento no encontrado\"}");
    }

    /** Lector JSON mínimo (objetos, listas, textos, números, true/false/null). */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object valor() {
            espacios();
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON incompleto");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> mapa = new LinkedHashMap<>();
                i++;
                espacios();
                if (s.charAt(i) == '}') {
                    i++;
                    return mapa;
                }
                do {
                    espacios();
                    String clave = texto();
                    espacios();
                    esperar(':');
                    mapa.put(clave, valor());
                    espacios();
                } while (s.charAt(i++) == ',');
                return mapa;
            }
            if (c == '[') {
                List<Object> lista = new ArrayList<>();
                i++;
                espacios();
                if (s.charAt(i) == ']') {
                    i++;
                    return lista;
                }
                do {
                    lista.add(valor());
                    espacios();
                } while (s.charAt(i++) == ',');
                return lista;
            }
            if (c == '"') {
                return texto();
            }
            int inicio = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String palabra = s.substring(inicio, i);
            if (palabra.equals("null")) {
                return null;
            }
            if (palabra.equals("true") || palabra.equals("false")) {
                return Boolean.valueOf(palabra);
            }
            return Double.valueOf(palabra);
        }

        private String texto() {
            esperar('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void esperar(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("Se esperaba '" + c + "' en la posición " + (i - 1));
            }
        }

        private void espacios() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
