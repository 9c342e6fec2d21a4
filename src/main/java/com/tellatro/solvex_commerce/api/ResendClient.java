/*
 * Builds the mail-sending Retrofit service once and supplies what each send needs: hayApiKey to
 * check for a key, from for the sender line, and bearer for the Authorization header passed with
 * every enviarCorreo call.
 */
package com.tellatro.solvex_commerce.api;

import com.tellatro.solvex_commerce.BuildConfig;
import com.tellatro.solvex_commerce.utils.Constantes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** Cliente del servicio de correo que envía los códigos OTP. */
public final class ResendClient {

    public interface ResendApi {
        @POST("emails")
        Call<ResendEmailResponse> enviarCorreo(@Header("Authorization") String autorizacion,
                                               @Body ResendEmailRequest correo);
    }

    private static ResendApi api;

    private ResendClient() {
    }

    public static boolean hayApiKey() {
        // Whitespace-only keys count as missing, the same trimming bearer applies.
        return !BuildConfig.RESEND_API_KEY.trim().isEmpty();
    }

    public static String from() {
        return "Solvex Commerce <onboarding@resend.dev>";
    }

    public static String bearer() {
        return "Bearer " + BuildConfig.RESEND_API_KEY.trim();
    }

    /**
     * Created lazily under a lock, then reused.
     */
    public static synchronized ResendApi getApi() {
        if (api == null) {
            api = RetrofitClient.crear(BuildConfig.RESEND_BASE_URL, Constantes.RESEND_BASE_URL, ResendApi.class);
        }
        return api;
    }
}
