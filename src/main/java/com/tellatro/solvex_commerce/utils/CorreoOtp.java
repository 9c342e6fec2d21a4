/*
 * Issues one-time codes by email. A six-digit code is generated and stored through DBHelper, then
 * sent through the Resend API asynchronously, and the outcome reaches the caller through
 * Resultado. When Resend rejects the recipient, the caller gets the code itself so it can be shown
 * with mostrarCodigoAcademico instead. Callers should treat the code as usable only once onOk or
 * onOkAcademico has fired.
 */
package com.tellatro.solvex_commerce.utils;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.api.ResendClient;
import com.tellatro.solvex_commerce.api.ResendEmailRequest;
import com.tellatro.solvex_commerce.api.ResendEmailResponse;
import com.tellatro.solvex_commerce.database.DBHelper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CorreoOtp {

    private CorreoOtp() {
    }

    /**
     * Each enviar call ends in exactly one of these methods: the early checks and onFailure end in
     * onError, and onResponse picks one of the three.
     */
    public interface Resultado {
        void onOk();

        void onOkAcademico(String codigo);

        void onError(String mensaje);
    }

    public static String generarCodigo() {
        // nextInt(1_000_000) returns 0 to 999999, and %06d pads with zeros, so 4213 becomes
        // "004213" and every code has six digits. Locale.US keeps the digits ASCII.
        int numero = new SecureRandom().nextInt(1_000_000);
        return String.format(Locale.US, "%06d", numero);
    }

    public static void mostrarCodigoAcademico(Activity activity, String codigo, Runnable alContinuar) {
        // Because the dialog is not cancelable, it closes only through its button, which then runs
        // alContinuar if one was given.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.otp_modo_academico_titulo)
                .setMessage(activity.getString(R.string.otp_modo_academico_msg, codigo))
                .setCancelable(false)
                .setPositiveButton(R.string.otp_usar_codigo, (d, w) -> {
                    if (alContinuar != null) {
                        alContinuar.run();
                    }
                })
                .show();
    }

    public static void enviar(DBHelper dbHelper,
                              String destinatario,
                              String tipo,
                              Integer usuarioId,
                              Resultado callback) {
        // Checked before anything is generated or stored, so a missing key leaves no saved code
        // behind.
        if (!ResendClient.hayApiKey()) {
            callback.onError("Falta RESEND_API_KEY en local.properties");
            return;
        }
        String codigo = generarCodigo();
        // The code is stored before the mail is sent, and a null result from guardarOtp stops the
        // flow before any request is made.
        if (dbHelper.guardarOtp(destinatario, codigo, tipo, usuarioId) == null) {
            callback.onError("No se pudo guardar el código OTP");
            return;
        }

        String html = "<div style='font-family:sans-serif'>"
                + "<h2>Solvex Commerce</h2>"
                + "<p>Tu código de verificación es:</p>"
                + "<p style='font-size:28px;font-weight:bold;letter-spacing:4px'>" + codigo + "</p>"
                + "<p>Válido por 10 minutos. Si no pediste este código, ignora el mensaje.</p>"
                + "</div>";

        ResendEmailRequest body = new ResendEmailRequest(
                ResendClient.from(),
                Collections.singletonList(destinatario.trim().toLowerCase(Locale.US)),
                "Código OTP · Solvex Commerce",
                html);

        ResendClient.getApi().enviarCorreo(ResendClient.bearer(), body)
                .enqueue(new Callback<ResendEmailResponse>() {
                    @Override
                    public void onResponse(Call<ResendEmailResponse> call,
                                           Response<ResendEmailResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onOk();
                            return;
                        }
                        int http = response.code();
                        // 403/422: Resend rechaza el destinatario; se muestra el código en pantalla
                        if (http == 403 || http == 422) {
                            callback.onOkAcademico(codigo);
                        } else {
                            // Any other non-2xx status, for example 500, becomes an error text
                            // built from the status and a short body.
                            callback.onError(mensajeErrorResend(http, response.errorBody()));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResendEmailResponse> call, Throwable t) {
                        // Sin respuesta del servicio el código no se muestra en pantalla.
                        callback.onError("No se pudo conectar con el servicio de correo.");
                    }
                });
    }

    /**
     * The body is appended only when it is non-empty and under 180 characters: a 60-character body
     * is kept and a 500-character one is dropped. A read failure leaves just the status. string()
     * consumes the body, so it is read once here.
     */
    private static String mensajeErrorResend(int http, ResponseBody errorBody) {
        String detalle = "";
        if (errorBody != null) {
            try {
                String raw = errorBody.string();
                if (raw != null && !raw.isEmpty() && raw.length() < 180) {
                    detalle = " " + raw;
                }
            } catch (IOException ignored) {
            }
        }
        return "Resend no envió el correo (HTTP " + http + ")." + detalle;
    }
}
