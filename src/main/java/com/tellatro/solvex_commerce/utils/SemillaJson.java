/*
 * Loads the seed data bundled in the app's assets into SemillaDatos with Gson and keeps copies as
 * JSON files in the app's private files directory. cargarDesdeAssets writes the raw seed text
 * through guardarCopiaLocal only after it parses, and exportarEstadoLocal writes a separate
 * snapshot of users and products. Every method catches its own exceptions and logs them, so
 * callers see failure only as a null result or a missing file.
 */
package com.tellatro.solvex_commerce.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.tellatro.solvex_commerce.model.SemillaDatos;
import com.tellatro.solvex_commerce.model.Usuario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lee la semilla JSON embebida en el APK y mantiene una copia local del estado.
 */
public final class SemillaJson {

    private static final String TAG = "SemillaJson";
    /** Semilla inicial embebida en el APK. */
    public static final String ASSET_SEED = "seed/solvex_seed.json";
    /** Copia local de la semilla leída. */
    public static final String ARCHIVO_LOCAL = "solvex_seed_local.json";
    /**
     * One Gson instance is reused for every parse and export; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private SemillaJson() {
    }

    public static SemillaDatos cargarDesdeAssets(Context context) {
        try (InputStream entrada = context.getAssets().open(ASSET_SEED);
             BufferedReader lector = new BufferedReader(
                     new InputStreamReader(entrada, StandardCharsets.UTF_8))) {
            StringBuilder json = new StringBuilder();
            String linea;
            // readLine drops line endings, so each is added back as a newline to keep the copied
            // text line for line.
            while ((linea = lector.readLine()) != null) {
                json.append(linea).append('\n');
            }
            // Empty asset text makes Gson return null; malformed JSON throws and lands in the
            // catch, which also returns null.
            SemillaDatos datos = GSON.fromJson(json.toString(), SemillaDatos.class);
            // Only text that parsed is copied locally.
            if (datos != null) {
                guardarCopiaLocal(context, json.toString());
            }
            return datos;
        } catch (Exception e) {
            Log.e(TAG, "No se pudo leer la semilla del APK", e);
            return null;
        }
    }

    public static void guardarCopiaLocal(Context context, String json) {
        try {
            // Each call replaces the previous copy in getFilesDir with the given text.
            File destino = new File(context.getFilesDir(), ARCHIVO_LOCAL);
            try (OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(destino), StandardCharsets.UTF_8)) {
                out.write(json);
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo guardar copia local de la semilla", e);
        }
    }

    /**
     * Exporta usuarios y catálogo a un JSON local.
     * La contraseña se reemplaza por un marcador para no grabarla en el archivo.
     */
    public static void exportarEstadoLocal(
            Context context,
            List<Usuario> usuarios,
            List<Map<String, Object>> productos) {
        try {
            // LinkedHashMap keeps keys in insertion order, so the JSON lists version and
            // descripcion first.
            Map<String, Object> raiz = new LinkedHashMap<>();
            raiz.put("version", 1);
            raiz.put("descripcion", "Copia local generada por Solvex Commerce");

            List<Map<String, Object>> listaUsuarios = new ArrayList<>();
            if (usuarios != null) {
                for (Usuario u : usuarios) {
                    Map<String, Object> fila = new LinkedHashMap<>();
                    fila.put("nombre", u.getNombre());
                    fila.put("usuario", u.getUsuario());
                    // Every exported user gets the literal "***" instead of a password.
                    fila.put("password", "***");
                    fila.put("rol", u.getRol());
                    fila.put("email", u.getEmail());
                    listaUsuarios.add(fila);
                }
            }
            raiz.put("usuarios", listaUsuarios);
            // A null user or product list is written as an empty JSON array rather than null.
            raiz.put("productos", productos == null ? new ArrayList<>() : productos);

            String json = GSON.toJson(raiz);
            // This snapshot goes to its own file, separate from ARCHIVO_LOCAL.
            File destino = new File(context.getFilesDir(), "solvex_estado_local.json");
            try (OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(destino), StandardCharsets.UTF_8)) {
                out.write(json);
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo exportar estado local", e);
        }
    }
}
