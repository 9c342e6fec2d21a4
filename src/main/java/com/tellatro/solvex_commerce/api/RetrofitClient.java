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
            api = new Retrofit.Builder()
                    .baseUrl(urlBase(BuildConfig.API_BASE_URL, Constantes.API_BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }

    /** URL configurada, o la de respaldo si está vacía. */
    static String urlBase(String configurada, String respaldo) {
        return configurada == null || configurada.trim().isEmpty() ? respaldo : configurada.trim();
    }
}
