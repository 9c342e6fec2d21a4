/*
 * Verifies a six-digit emailed code for one of two flows, chosen by the tipo extra. In "login" the
 * account was already authenticated and its id is passed in; in "registro" the new customer's data
 * arrives as extras. onCreate reads the extras and closes if tipo or email is missing. verificar
 * checks the code against the database, then either completes the login or creates the account.
 * Both paths save the session and open the matching main screen. reenviar asks CorreoOtp for a new
 * code asynchronously; its callbacks switch to the UI thread, and setCargando keeps the buttons
 * disabled until a reply arrives.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Verificación OTP para login y registro.
 *
 * <p>Tipos admitidos: {@code login} y {@code registro}. Tras validar el código se abre la sesión
 * del usuario (cliente o administrador) o se da de alta el cliente nuevo.</p>
 */
public class OtpActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    private String tipo;
    private String email;
    private int usuarioId;
    private String regNombre;
    private String regUsuario;
    private String regPassword;

    private TextInputLayout tilOtp;
    private TextInputEditText etOtp;
    private MaterialButton btnVerificar;
    private TextView btnReenviar;
    private ProgressBar progressOtp;

    /**
     * Valida extras de la pantalla y prepara la UI de verificación.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_otp);

        Intent extras = getIntent();
        tipo = extras.getStringExtra("extra_otp_tipo");
        email = extras.getStringExtra("extra_otp_email");
        // Defaults to 0 when absent, as in registration. reenviar treats a non-positive id as
        // having no account reference.
        usuarioId = extras.getIntExtra("extra_otp_usuario_id", 0);
        // These three are only set in the registration flow; in login they stay null and only
        // completarRegistro reads them.
        regNombre = extras.getStringExtra("extra_reg_nombre");
        regUsuario = extras.getStringExtra("extra_reg_usuario");
        regPassword = extras.getStringExtra("extra_reg_password");

        // Finishing before the buttons get listeners means verificar and reenviar can never run
        // without a tipo and email.
        if (TextUtils.isEmpty(tipo) || TextUtils.isEmpty(email)) {
            MensajesUi.mostrar(this, R.string.error_enviar_otp);
            finish();
            return;
        }

        dbHelper = new DBHelper(this);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.barraOtp), null);

        ImageButton btnAtras = findViewById(R.id.btnAtrasOtp);
        TextView txtAyuda = findViewById(R.id.txtOtpAyuda);
        tilOtp = findViewById(R.id.tilOtp);
        etOtp = findViewById(R.id.etOtp);
        btnVerificar = findViewById(R.id.btnVerificarOtp);
        btnReenviar = findViewById(R.id.btnReenviarOtp);
        progressOtp = findViewById(R.id.progressOtp);

        txtAyuda.setText(getString(R.string.otp_ayuda, email));
        btnAtras.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        btnVerificar.setOnClickListener(v -> verificar());
        btnReenviar.setOnClickListener(v -> reenviar());
    }

    /**
     * Valida el OTP en BD y completa el registro o el ingreso a sesión según el tipo.
     */
    private void verificar() {
        tilOtp.setError(null);
        String codigo = texto(etOtp);
        // Only the length is checked here, so any six characters reach validarOtp, which judges
        // the content.
        if (codigo.length() != 6) {
            tilOtp.setError(getString(R.string.otp_hint));
            return;
        }

        // The result follows a convention: 0 means a wrong code, a negative value means an expired
        // code, and a positive value means the code was accepted.
        int resultado = dbHelper.validarOtp(email, codigo, tipo);
        if (resultado == 0) {
            tilOtp.setError(getString(R.string.otp_incorrecto));
            return;
        }
        if (resultado < 0) {
            tilOtp.setError(getString(R.string.otp_expirado));
            return;
        }

        // Any tipo other than "registro" is handled as a login.
        if ("registro".equals(tipo)) {
            completarRegistro();
        } else {
            completarLogin();
        }
    }

    /**
     * Vincula el usuario, guarda sesión y abre el main según rol.
     *
     * <p>Actualiza el correo del perfil si difiere del verificado.</p>
     */
    private void completarLogin() {
        // Looks the account up by the id sent from the login screen; a null result means it no
        // longer exists.
        Usuario cuenta = dbHelper.obtenerUsuarioPorId(usuarioId);
        if (cuenta == null) {
            MensajesUi.mostrarLargo(this, R.string.error_credenciales);
            finish();
            return;
        }

        String emailActual = cuenta.getEmail() == null ? "" : cuenta.getEmail().trim();
        if (!email.equalsIgnoreCase(emailActual)) {
            // If another account already uses this email, the method stops here without saving a
            // session, and the user stays on this screen.
            if (dbHelper.existeEmailDeOtro(cuenta.getId(), email)) {
                MensajesUi.mostrarLargo(this, R.string.error_email_usado);
                return;
            }
            dbHelper.actualizarEmailUsuario(cuenta.getId(), email);
            // The in-memory copy is updated too, so Sesion.guardar stores the new address.
            cuenta.setEmail(email);
        }

        Sesion.guardar(this, cuenta);
        MensajesUi.mostrar(this, R.string.otp_ok_login);

        // Only the exact role "administrador" opens the admin panel; any other value, including
        // null, opens the customer store.
        if ("administrador".equals(cuenta.getRol())) {
            Intent intent = new Intent(this, AdminMainActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing instance of the target in
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ClienteMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Da de alta al cliente con los datos recibidos, guarda sesión y abre la tienda.
     */
    private void completarRegistro() {
        // Missing registration data cannot be recovered on this screen, so it closes instead of
        // waiting for input.
        if (TextUtils.isEmpty(regNombre) || TextUtils.isEmpty(regUsuario) || TextUtils.isEmpty(regPassword)) {
            MensajesUi.mostrarLargo(this, R.string.error_enviar_otp);
            finish();
            return;
        }
        // Uniqueness is checked again here because the account is only created now, after the code
        // is verified.
        if (dbHelper.existeUsuario(regUsuario) || dbHelper.existeEmail(email)) {
            MensajesUi.mostrarLargo(this, R.string.error_usuario_usado);
            return;
        }

        long id = dbHelper.registrarCliente(regNombre, regUsuario, regPassword, email);
        // -2 indica usuario duplicado; otros valores no positivos, fallo de SQLite
        if (id == -2L) {
            MensajesUi.mostrarLargo(this, R.string.error_usuario_usado);
            return;
        }
        if (id <= 0L) {
            MensajesUi.mostrarLargo(this, R.string.error_sqlite);
            return;
        }

        // The new row is read back so that the saved session holds the stored values, including
        // the role.
        Usuario creado = dbHelper.obtenerUsuarioPorId((int) id);
        if (creado == null) {
            MensajesUi.mostrarLargo(this, R.string.error_sqlite);
            return;
        }

        Sesion.guardar(this, creado);
        MensajesUi.mostrar(this, R.string.otp_ok_registro);
        Intent intent = new Intent(this, ClienteMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Reenvía un código nuevo al correo indicado.
     */
    private void reenviar() {
        setCargando(true);
        // The boxed Integer lets the registration flow pass null when no account exists yet.
        Integer idRef = usuarioId > 0 ? usuarioId : null;
        CorreoOtp.enviar(dbHelper, email, tipo, idRef, new CorreoOtp.Resultado() {
            @Override
            public void onOk() {
                // The callbacks may arrive off the main thread, so every view change is posted
                // with runOnUiThread.
                runOnUiThread(() -> {
                    setCargando(false);
                    MensajesUi.mostrar(OtpActivity.this, R.string.otp_enviado);
                });
            }

            @Override
            public void onOkAcademico(String codigo) {
                // In this case the code is returned to the app and displayed by
                // mostrarCodigoAcademico. The follow-up action is null because this is already the
                // screen where the code is entered.
                runOnUiThread(() -> {
                    setCargando(false);
                    CorreoOtp.mostrarCodigoAcademico(OtpActivity.this, codigo, null);
                });
            }

            @Override
            public void onError(String mensaje) {
                runOnUiThread(() -> {
                    setCargando(false);
                    MensajesUi.mostrarLargo(OtpActivity.this, mensaje);
                });
            }
        });
    }

    /**
     * Bloquea los botones de verificación y reenvío mientras se reenvía el código por correo.
     */
    private void setCargando(boolean cargando) {
        // Disabling both buttons stops a verification or a second resend from starting while a
        // send is still pending.
        progressOtp.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnVerificar.setEnabled(!cargando);
        btnReenviar.setEnabled(!cargando);
    }

    /**
     * Extrae el texto de un campo recortado, vacío si es nulo.
     */
    private String texto(TextInputEditText campo) {
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }
}
