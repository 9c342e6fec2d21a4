/*
 * Builds the document-lookup Retrofit service once and supplies the key check and Authorization
 * value its calls need. Callers test hayApiKey, then pass bearer() as the header on each
 * consultarDni or consultarRuc call.
 */
package com.tellatro.solvex_commerce.api;

import com.tellatro.solvex_commerce.BuildConfig;
import com.tellatro.solvex_commerce.utils.Constantes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/** Cliente de la consulta de documentos (DNI en RENIEC, RUC en SUNAT). */
public final class DecolectaClient {

    public interface DecolectaApi {
        @GET("v1/reniec/dni")
        Call<DniResponse> consultarDni(@Header("Authorization") String autorizacion,
                                       @Query("numero") String numero);

        @GET("v1/sunat/ruc")
        Call<RucResponse> consultarRuc(@Header("Authorization") String autorizacion,
                                       @Query("numero") String numero);
    }

    private static DecolectaApi api;

    private DecolectaClient() {
    }

    public static boolean hayApiKey() {
        // A key made only of spaces counts as missing, matching the trimming in bearer.
        return !BuildConfig.DECOLECTA_API_KEY.trim().isEmpty();
    }

    public static String bearer() {
        return "Bearer " + BuildConfig.DECOLECTA_API_KEY.trim();
    }

    /**
     * Synchronized so concurrent first calls create a single instance, which later calls reuse.
     */
    public static synchronized DecolectaApi getApi() {
        if (api == null) {
            api = RetrofitClient.crear(BuildConfig.DECOLECTA_BASE_URL, Constantes.DECOLECTA_BASE_URL, DecolectaApi.class);
        }
        return api;
    }
}
