/*
 * Runs a sign-up form in two steps: first an eight-digit DNI is looked up through the Decolecta
 * API and the returned full name is placed in the name field, then the whole form is checked and a
 * one-time code is requested through CorreoOtp. The dniVerificado and dniConsultado fields link
 * the two steps: a successful lookup sets them, and invalidarDni clears them together with the
 * name whenever the DNI field gains focus or a lookup fails. Registration is refused unless the
 * DNI still equals the one that was looked up. When the code is sent, the form data travel in
 * intent extras to OtpActivity.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.api.DecolectaClient;
import com.tellatro.solvex_commerce.api.DniResponse;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.utils.CorreoOtp;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistroActivity extends AppCompatActivity {

    private DBHelper dbHelper;

    private TextInputLayout tilDni, tilNombre, tilUsuario, tilEmail, tilPassword;
    private TextInputEditText etDni, etNombre, etUsuario, etEmail, etPassword;
    private MaterialButton btnConsultarDni, btnRegistrar;
    private ProgressBar progress;

    /** true cuando el DNI se consultó bien y el nombre quedó cargado. */
    private boolean dniVerificado;
    /**
     * Holds the DNI of the last successful lookup so enviarOtpRegistro can reject a DNI edited
     * after the query; empty while nothing is verified.
     */
    private String dniConsultado = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_registro);

        dbHelper = new DBHelper(this);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.barraRegistro), null);

        ImageButton btnAtras = findViewById(R.id.btnAtrasRegistro);
        tilDni = findViewById(R.id.tilRegDni);
        tilNombre = findViewById(R.id.tilRegNombre);
        tilUsuario = findViewById(R.id.tilRegUsuario);
        tilEmail = findViewById(R.id.tilRegEmail);
        tilPassword = findViewById(R.id.tilRegPassword);
        etDni = findViewById(R.id.etRegDni);
        etNombre = findViewById(R.id.etRegNombre);
        etUsuario = findViewById(R.id.etRegUsuario);
        etEmail = findViewById(R.id.etRegEmail);
        etPassword = findViewById(R.id.etRegPassword);
        btnConsultarDni = findViewById(R.id.btnConsultarDni);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        progress = findViewById(R.id.progressRegistro);

        btnAtras.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        btnConsultarDni.setOnClickListener(v -> consultarDni());
        btnRegistrar.setOnClickListener(v -> enviarOtpRegistro());

        // Si el usuario cambia el DNI, el nombre anterior deja de ser válido.
        etDni.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) invalidarDni();
        });
    }

    /** Consulta el DNI en Decolecta y carga automáticamente el nombre. */
    private void consultarDni() {
        tilDni.setError(null);
        String dni = texto(etDni);
        // The regex alone requires exactly eight ASCII digits; "1234567" or "1234567a" fail here
        // without any network call.
        if (dni.length() != 8 || !dni.matches("\\d{8}")) {
            tilDni.setError(getString(R.string.error_dni_invalido));
            return;
        }
        // Without a configured key no request is made, and the verification state is left as it
        // was.
        if (!DecolectaClient.hayApiKey()) {
            MensajesUi.mostrarLargo(this, R.string.error_decolecta_key);
            return;
        }
        // Both buttons are disabled while the request runs, so a second query or a send cannot
        // start until a response or failure arrives.
        setConsultando(true);
        DecolectaClient.getApi().consultarDni(DecolectaClient.bearer(), dni)
                .enqueue(new Callback<DniResponse>() {
                    @Override
                    public void onResponse(Call<DniResponse> call, Response<DniResponse> response) {
                        setConsultando(false);
                        // Any non-success status or empty body clears the verification; 401 and
                        // 403 get the authorisation message, every other status such as 404 or 500
                        // is reported as document not found.
                        if (!response.isSuccessful() || response.body() == null) {
                            invalidarDni();
                            if (response.code() == 401 || response.code() == 403) {
                                MensajesUi.mostrarLargo(RegistroActivity.this,
                                        R.string.error_decolecta_auth);
                            } else {
                                MensajesUi.mostrar(RegistroActivity.this,
                                        R.string.error_documento_no_encontrado);
                            }
                            return;
                        }
                        // A successful response with a blank full name is still treated as not
                        // found, so dniVerificado is only set when a usable name exists.
                        String nombre = response.body().getFullName();
                        if (TextUtils.isEmpty(nombre)) {
                            invalidarDni();
                            MensajesUi.mostrar(RegistroActivity.this,
                                    R.string.error_documento_no_encontrado);
                            return;
                        }
                        dniVerificado = true;
                        // Records the DNI captured when the query started, not the field's current
                        // text, so edits made while the request was in flight are caught later.
                        dniConsultado = dni;
                        etNombre.setText(nombre);
                        MensajesUi.mostrar(RegistroActivity.this, R.string.registro_nombre_ok);
                    }

                    @Override
                    public void onFailure(Call<DniResponse> call, Throwable t) {
                        setConsultando(false);
                        // Network errors also clear any earlier verification, so a stale name is
                        // never kept after a failed retry.
                        invalidarDni();
                        MensajesUi.mostrarLargo(RegistroActivity.this,
                                R.string.error_documento_conexion);
                    }
                });
    }

    /** Valida el formulario y, si todo está bien, envía el OTP al correo. */
    private void enviarOtpRegistro() {
        limpiarErrores();
        String dni = texto(etDni);
        String nombre = texto(etNombre);
        String usuario = texto(etUsuario);
        String email = texto(etEmail).toLowerCase();
        // Unlike the other fields the password is not trimmed, so spaces count towards the
        // six-character minimum.
        String password = etPassword.getText() == null ? "" : etPassword.getText().toString();

        boolean valido = true;

        // A format error hides the verification error; otherwise the DNI must be verified and
        // unchanged, e.g. verified "12345678" later typed as "12345679" fails the equals check.
        if (dni.length() != 8 || !dni.matches("\\d{8}")) {
            tilDni.setError(getString(R.string.error_dni_invalido));
            valido = false;
        } else if (!dniVerificado || !dni.equals(dniConsultado)
                || TextUtils.isEmpty(nombre)) {
            tilDni.setError(getString(R.string.error_registro_consultar_dni));
            valido = false;
        }
        if (TextUtils.isEmpty(nombre)) {
            tilNombre.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (TextUtils.isEmpty(usuario)) {
            tilUsuario.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        } else if (dbHelper.existeUsuario(usuario)) {
            tilUsuario.setError(getString(R.string.error_usuario_usado));
            valido = false;
        }
        if (TextUtils.isEmpty(email)) {
            tilEmail.setError(getString(R.string.error_email_obligatorio));
            valido = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError(getString(R.string.error_email_invalido));
            valido = false;
        } else if (dbHelper.existeEmail(email)) {
            tilEmail.setError(getString(R.string.error_email_usado));
            valido = false;
        }
        if (TextUtils.isEmpty(password)) {
            tilPassword.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        } else if (password.length() < 6) {
            tilPassword.setError(getString(R.string.error_password_corta));
            valido = false;
        }

        // Every field is checked before returning, so all errors show together rather than one per
        // attempt.
        if (!valido) return;

        setCargando(true);
        CorreoOtp.enviar(dbHelper, email, "registro", null,
                new CorreoOtp.Resultado() {
                    @Override public void onOk() {
                        // Each callback wraps its work in runOnUiThread, so the views are touched
                        // on the main thread whichever thread CorreoOtp calls back from.
                        runOnUiThread(() -> {
                            setCargando(false);
                            MensajesUi.mostrar(RegistroActivity.this, R.string.otp_enviado);
                            abrirOtp(email, nombre, usuario, password);
                        });
                    }
                    @Override public void onOkAcademico(String codigo) {
                        runOnUiThread(() -> {
                            setCargando(false);
                            // The received code goes to mostrarCodigoAcademico, and the OTP screen
                            // opens only through the callback passed with it.
                            CorreoOtp.mostrarCodigoAcademico(RegistroActivity.this, codigo,
                                    () -> abrirOtp(email, nombre, usuario, password));
                        });
                    }
                    @Override public void onError(String mensaje) {
                        runOnUiThread(() -> {
                            setCargando(false);
                            // The message comes from CorreoOtp as text, not as a resource id, and
                            // the form stays open with its data for a retry.
                            MensajesUi.mostrarLargo(RegistroActivity.this, mensaje);
                        });
                    }
                });
    }

    private void abrirOtp(String email, String nombre, String usuario, String password) {
        Intent i = new Intent(this, OtpActivity.class);
        // The email is sent under both "extra_otp_email" and "extra_reg_email"; the password is
        // passed as typed, untrimmed.
        i.putExtra("extra_otp_tipo", "registro");
        i.putExtra("extra_otp_email", email);
        i.putExtra("extra_reg_nombre", nombre);
        i.putExtra("extra_reg_usuario", usuario);
        i.putExtra("extra_reg_password", password);
        i.putExtra("extra_reg_email", email);
        startActivity(i);
    }

    private void invalidarDni() {
        dniVerificado = false;
        dniConsultado = "";
        // Clearing the name too keeps the rule that a filled name field only comes from a
        // successful lookup.
        etNombre.setText("");
    }

    private void limpiarErrores() {
        tilDni.setError(null);
        tilNombre.setError(null);
        tilUsuario.setError(null);
        tilEmail.setError(null);
        tilPassword.setError(null);
    }

    /**
     * Disables both buttons during a DNI lookup; setCargando does the same while the code is being
     * sent, so the two requests never overlap.
     */
    private void setConsultando(boolean cargando) {
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnConsultarDni.setEnabled(!cargando);
        btnRegistrar.setEnabled(!cargando);
    }

    private void setCargando(boolean cargando) {
        progress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnRegistrar.setEnabled(!cargando);
        btnConsultarDni.setEnabled(!cargando);
    }

    private String texto(TextInputEditText campo) {
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }
}
