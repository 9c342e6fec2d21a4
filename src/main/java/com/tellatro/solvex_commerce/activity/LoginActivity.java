package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.utils.CorreoOtp;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;

/**
 * Login con email + contraseña y verificación OTP obligatoria en cada ingreso.
 *
 * <p>Flujo: validación local → envío de código al correo registrado → pantalla OTP.
 * Solo tras validar el código se abre la sesión (cliente o administrador).</p>
 *
 * @see RegistroActivity
 */
public class LoginActivity extends AppCompatActivity {

    /** Acceso a SQLite para autenticar y emitir OTP. */
    private DBHelper dbHelper;
    /** Campo de contraseña. */
    private TextInputLayout tilPassword;
    /** Campo de correo electrónico. */
    private TextInputLayout tilEmail;
    /** Entrada de contraseña. */
    private TextInputEditText etPassword;
    /** Entrada de correo electrónico. */
    private TextInputEditText etEmail;
    /** Botón principal para solicitar código OTP. */
    private MaterialButton btnIngresar;
    /** Indicador durante el envío del código por correo. */
    private ProgressBar progressLogin;
    /** Panel informativo de credenciales, expandible. */
    private TextView txtCredencialesDetalle;

    /**
     * Redirige si ya existe sesión; en caso contrario muestra el formulario.
     *
     * @param savedInstanceState estado restaurado por Android, si aplica
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        // An existing session skips the form. Admin is checked first, so an admin session always
        // lands on the admin panel. dbHelper is not created on these paths.
        if (Sesion.esAdministrador(this)) {
            abrirDestino(true);
            return;
        }
        if (Sesion.esCliente(this)) {
            abrirDestino(false);
            return;
        }

        dbHelper = new DBHelper(this);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.barraLogin),
                findViewById(R.id.panelLoginForm));

        ImageButton btnAtras = findViewById(R.id.btnAtrasLogin);
        tilPassword = findViewById(R.id.tilPassword);
        tilEmail = findViewById(R.id.tilEmail);
        etPassword = findViewById(R.id.etPassword);
        etEmail = findViewById(R.id.etEmail);
        btnIngresar = findViewById(R.id.btnIngresar);
        progressLogin = findViewById(R.id.progressLogin);
        TextView txtAyuda = findViewById(R.id.txtCredencialesAyuda);
        txtCredencialesDetalle = findViewById(R.id.txtCredencialesDetalle);
        TextView txtIrRegistro = findViewById(R.id.txtIrRegistro);

        btnAtras.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        txtAyuda.setOnClickListener(v -> {
            boolean visible = txtCredencialesDetalle.getVisibility() == View.VISIBLE;
            txtCredencialesDetalle.setVisibility(visible ? View.GONE : View.VISIBLE);
        });
        txtIrRegistro.setOnClickListener(v ->
                startActivity(new Intent(this, RegistroActivity.class)));

        btnIngresar.setOnClickListener(v -> intentarAcceso());
    }

    /**
     * Valida campos, autentica contra SQLite y solicita el envío del correo OTP.
     *
     * <p>El rol en la cuenta (cliente/administrador) determina el destino tras OTP.</p>
     */
    private void intentarAcceso() {
        tilPassword.setError(null);
        tilEmail.setError(null);

        // The email is trimmed and lowercased, so authentication and the OTP lookup both use one
        // form of the address.
        String email = texto(etEmail).toLowerCase();
        // The password is not trimmed, so leading or trailing spaces count as part of it.
        String password = etPassword.getText() == null ? "" : etPassword.getText().toString();

        // All fields are checked before returning, so every field error shows at once.
        boolean valido = true;
        if (TextUtils.isEmpty(email)) {
            tilEmail.setError(getString(R.string.error_email_obligatorio));
            valido = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError(getString(R.string.error_email_invalido));
            valido = false;
        }
        if (TextUtils.isEmpty(password)) {
            tilPassword.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (!valido) {
            return;
        }

        // Credentials are checked before any code is sent, so a wrong email or password never
        // triggers a mail.
        Usuario cuenta = dbHelper.autenticarPorEmail(email, password);
        if (cuenta == null) {
            // Unknown email and wrong password get the same message on the password field.
            tilPassword.setError(getString(R.string.error_credenciales));
            return;
        }

        // The button stays disabled until a callback arrives, which blocks repeated sends for one
        // attempt.
        setCargando(true);
        CorreoOtp.enviar(dbHelper, email, "login", cuenta.getId(), new CorreoOtp.Resultado() {
            @Override
            public void onOk() {
                // Callbacks may arrive off the main thread, so every UI change goes through
                // runOnUiThread.
                runOnUiThread(() -> {
                    setCargando(false);
                    MensajesUi.mostrar(LoginActivity.this, R.string.otp_enviado);
                    // The login screen is not finished here, so back from the OTP screen returns
                    // to the form.
                    abrirOtp(email, cuenta.getId());
                });
            }

            @Override
            public void onOkAcademico(String codigo) {
                runOnUiThread(() -> {
                    setCargando(false);
                    // In the academic path the code is shown on screen, and the OTP screen opens
                    // only after that dialog's action runs.
                    CorreoOtp.mostrarCodigoAcademico(LoginActivity.this, codigo,
                            () -> abrirOtp(email, cuenta.getId()));
                });
            }

            @Override
            public void onError(String mensaje) {
                runOnUiThread(() -> {
                    setCargando(false);
                    MensajesUi.mostrarLargo(LoginActivity.this, mensaje);
                });
            }
        });
    }

    /**
     * Navega a OTP para verificar el acceso a la cuenta.
     *
     * @param email correo destinatario del código
     * @param usuarioId id de la cuenta que autenticó
     */
    private void abrirOtp(String email, int usuarioId) {
        Intent intent = new Intent(this, OtpActivity.class);
        // These extra keys and the "login" type must match what OtpActivity reads.
        intent.putExtra("extra_otp_tipo", "login");
        intent.putExtra("extra_otp_email", email);
        intent.putExtra("extra_otp_usuario_id", usuarioId);
        startActivity(intent);
    }

    /**
     * Navega al main del área indicada y finaliza el login.
     *
     * @param admin {@code true} para panel admin; {@code false} para tienda cliente
     */
    private void abrirDestino(boolean admin) {
        Intent intent = new Intent(this, admin ? AdminMainActivity.class : ClienteMainActivity.class);
        startActivity(intent);
        // Finishing removes the login from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    /**
     * Activa o desactiva el indicador de carga y bloquea el botón mientras se envía OTP.
     *
     * @param cargando {@code true} si hay operación en curso
     */
    private void setCargando(boolean cargando) {
        progressLogin.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnIngresar.setEnabled(!cargando);
    }

    /**
     * Lee el texto de un campo recortado o cadena vacía si es nulo.
     *
     * @param campo campo Material Design
     * @return texto recortado
     */
    private String texto(TextInputEditText campo) {
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }
}
