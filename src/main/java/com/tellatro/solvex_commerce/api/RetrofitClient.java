/*
 * Creates Retrofit services with Gson conversion; getApi keeps one catalog service, and crear is
 * also used by the other clients in this package.
 */
package com.tellatro.solvex_commerce.api;

import com.tellatro.solvex_commerce.BuildConfig;
import com.tellatro.solvex_commerce.utils.Constantes;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Cliente Retrofit de la API del catálogo. La URL base sale de local.properties o de Constantes. */
public final class RetrofitClient {

    private static ApiService api;

    private RetrofitClient() {
    }

    public static synchronized ApiService getApi() {
        if (api == null) {
            api = crear(BuildConfig.API_BASE_URL, Constantes.API_BASE_URL, ApiService.class);
        }
        return api;
    }

    /** Servicio Retrofit con Gson sobre la URL configurada, o la de respaldo si está vacía. */
    static <T> T crear(String configurada, String respaldo, Class<T> servicio) {
        // A null or blank configured URL falls back to respaldo, and any other value is trimmed.
        // Retrofit rejects a base URL whose path lacks a trailing slash, so both values need one.
        String url = configurada == null || configurada.trim().isEmpty() ? respaldo : configurada.trim();
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(servicio);
    }
}
