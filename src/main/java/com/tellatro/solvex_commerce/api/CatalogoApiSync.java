/*
 * Fetches the remote catalog and stores the mapped products through DBHelper, but only on a
 * successful reply with a body; execute blocks the calling thread until the reply arrives.
 */
package com.tellatro.solvex_commerce.api;

import android.util.Log;

import com.tellatro.solvex_commerce.database.DBHelper;

import java.util.List;

import retrofit2.Response;

/** Sincronización síncrona del catálogo remoto; se llama desde hilos de trabajo. */
public final class CatalogoApiSync {

    private static final String TAG = "CatalogoApiSync";

    private CatalogoApiSync() {
    }

    /** Descarga los productos y los guarda con origen api. Un fallo solo se registra en el log. */
    public static void sincronizar(DBHelper dbHelper) {
        try {
            Response<List<ProductoApi>> response = RetrofitClient.getApi().obtenerProductos().execute();
            // A failed status or an empty body leaves the database untouched, as does any
            // exception.
            if (response.isSuccessful() && response.body() != null) {
                dbHelper.guardarProductosApi(ProductoMapper.aDominio(response.body()));
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo sincronizar el catálogo", e);
        }
    }
}
