/*
 * Keeps the logged-in account's id, name, login and role in the private SharedPreferences file
 * solvex_sesion and answers role and identity questions from it. When no client is logged in, the
 * name and id resolvers fall back to the account with login "cliente" in the database.
 */
package com.tellatro.solvex_commerce.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Usuario;

/**
 * Sesión liviana de la cuenta ingresada. Guarda solo datos necesarios para mostrar la
 * interfaz y ejecutar acciones permitidas a cada rol.
 */
public final class Sesion {

    private Sesion() {
    }

    public static void guardar(Context context, Usuario usuario) {
        // apply writes to disk in the background but updates the in-memory values at once, so
        // reads right after see the new session.
        context.getSharedPreferences("solvex_sesion", Context.MODE_PRIVATE)
                .edit()
                .putInt("usuario_id", usuario.getId())
                .putString("nombre", usuario.getNombre())
                .putString("usuario", usuario.getUsuario())
                .putString("rol", usuario.getRol())
                .apply();
    }

    public static void limpiar(Context context) {
        context.getSharedPreferences("solvex_sesion", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    public static boolean hayUsuario(Context context) {
        // A missing or zero id means no session; this reads only the id, not the role.
        return prefs(context).getInt("usuario_id", 0) > 0;
    }

    public static boolean esAdministrador(Context context) {
        // Roles match case-sensitively; a missing role reads as empty and matches neither check.
        return "administrador".equals(prefs(context).getString("rol", ""));
    }

    public static boolean esCliente(Context context) {
        return "cliente".equals(prefs(context).getString("rol", ""));
    }

    public static int obtenerIdUsuario(Context context) {
        return prefs(context).getInt("usuario_id", 0);
    }

    public static String obtenerNombre(Context context) {
        return prefs(context).getString("nombre", "");
    }

    public static String resolverNombreCliente(Context context, DBHelper dbHelper) {
        if (esCliente(context)) {
            String nombre = obtenerNombre(context);
            return nombre == null || nombre.trim().isEmpty() ? "Cliente" : nombre;
        }

        Usuario demo = dbHelper.obtenerUsuarioPorLogin("cliente");
        if (demo != null && demo.getNombre() != null && !demo.getNombre().trim().isEmpty()) {
            return demo.getNombre();
        }
        return "Cliente Solvex";
    }

    public static int resolverIdCliente(Context context, DBHelper dbHelper) {
        // Returns -1 for an administrator, the stored id for a client, and otherwise the demo
        // account's id or 0 when it is absent; NavegacionCliente treats anything not above 0 as no
        // cart.
        if (esAdministrador(context)) {
            return -1;
        }
        if (esCliente(context)) {
            return obtenerIdUsuario(context);
        }

        Usuario demo = dbHelper.obtenerUsuarioPorLogin("cliente");
        return demo == null ? 0 : demo.getId();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("solvex_sesion", Context.MODE_PRIVATE);
    }
}
