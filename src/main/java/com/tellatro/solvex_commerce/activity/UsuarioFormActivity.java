/*
 * Lets an administrator create or edit a user account, with the mode chosen by the extra_modo_form
 * extra, and in edit mode delete it after a confirmation dialog. onCreate turns away non-admins
 * before inflating the layout, binds the fields, and in edit mode loads the user named by
 * extra_usuario_id into them. guardar validates every field, then checks login and email
 * uniqueness through DBHelper and maps the integer result of the insert or update to a message;
 * eliminar does the same for deletion. Editing the signed-in user also refreshes the stored
 * session.
 */
package com.tellatro.solvex_commerce.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;

public class UsuarioFormActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    private Usuario usuarioActual;
    private boolean modoEditar;

    private TextInputLayout tilNombre;
    private TextInputLayout tilLogin;
    private TextInputLayout tilEmail;
    private TextInputLayout tilPassword;
    private TextInputEditText etNombre;
    private TextInputEditText etLogin;
    private TextInputEditText etEmail;
    private TextInputEditText etPassword;
    private MaterialSwitch switchAdmin;
    private View btnEliminar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before the layout is set, so a non-admin gets only the message and the finish
        // call, and no views or DBHelper are created.
        if (!Sesion.esAdministrador(this)) {
            MensajesUi.mostrarLargo(this, R.string.error_solo_admin);
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_usuario_form);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarFormUsuario), findViewById(R.id.formUsuarioRoot));

        dbHelper = new DBHelper(this);
        String modo = getIntent().getStringExtra("extra_modo_form");
        // Any value other than "editar", including a missing extra, puts the form in create mode.
        modoEditar = "editar".equals(modo);

        MaterialToolbar toolbar = findViewById(R.id.toolbarFormUsuario);
        toolbar.setTitle(modoEditar ? R.string.editar_usuario : R.string.nuevo_usuario);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        enlazarVistas();

        if (modoEditar) {
            // A missing extra gives -1. If no user is found, set-up stops here, so the save button
            // is never wired.
            int id = getIntent().getIntExtra("extra_usuario_id", -1);
            usuarioActual = dbHelper.obtenerUsuarioPorId(id);
            if (usuarioActual == null) {
                MensajesUi.mostrarYCerrar(this, R.string.usuario_no_encontrado);
                return;
            }
            cargarUsuario(usuarioActual);
            // In edit mode the password is optional: the help text and hint say so, and guardar
            // only validates it when something was typed.
            findViewById(R.id.txtPasswordAyuda).setVisibility(View.VISIBLE);
            tilPassword.setHint(getString(R.string.hint_password_opcional));
            btnEliminar.setVisibility(View.VISIBLE);
            btnEliminar.setOnClickListener(v -> confirmarEliminacion());
        }

        findViewById(R.id.btnGuardarUsuario).setOnClickListener(v -> guardar());
    }

    private void enlazarVistas() {
        tilNombre = findViewById(R.id.tilUsuarioNombre);
        tilLogin = findViewById(R.id.tilUsuarioLogin);
        tilEmail = findViewById(R.id.tilUsuarioEmail);
        tilPassword = findViewById(R.id.tilUsuarioPassword);
        etNombre = findViewById(R.id.etUsuarioNombre);
        etLogin = findViewById(R.id.etUsuarioLogin);
        etEmail = findViewById(R.id.etUsuarioEmail);
        etPassword = findViewById(R.id.etUsuarioPassword);
        switchAdmin = findViewById(R.id.switchUsuarioAdmin);
        btnEliminar = findViewById(R.id.btnEliminarUsuario);
    }

    private void cargarUsuario(Usuario usuario) {
        etNombre.setText(usuario.getNombre());
        etLogin.setText(usuario.getUsuario());
        etEmail.setText(usuario.getEmail());
        // The stored password is never put in the field. Leaving it empty on edit passes
        // validation and reaches actualizarUsuario as an empty string.
        etPassword.setText("");
        // Only the exact role "administrador" turns the switch on. Any other role shows as off,
        // and guardar would then save it as "cliente".
        switchAdmin.setChecked("administrador".equals(usuario.getRol()));
    }

    private void guardar() {
        // Clears the errors from the previous attempt first, so only the current problems stay
        // shown.
        limpiarErrores();
        String nombre = texto(etNombre);
        String login = texto(etLogin);
        // The email is lowercased before validation, so the lowercase form is what gets checked
        // for uniqueness and saved.
        String email = texto(etEmail).toLowerCase();
        String password = texto(etPassword);
        String rol = switchAdmin.isChecked()
                ? "administrador" : "cliente";

        // The field checks set errors without returning, so every invalid field shows its error at
        // once.
        boolean valido = true;
        if (TextUtils.isEmpty(nombre)) {
            tilNombre.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (TextUtils.isEmpty(login)) {
            tilLogin.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (TextUtils.isEmpty(email)
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError(getString(R.string.error_email_invalido));
            valido = false;
        }
        // Create mode requires a password. In either mode a non-empty password needs at least 6
        // characters, so "abc" gets error_password_corta, while an empty one on edit is accepted.
        if (!modoEditar && TextUtils.isEmpty(password)) {
            tilPassword.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        } else if (!TextUtils.isEmpty(password) && password.length() < 6) {
            tilPassword.setError(getString(R.string.error_password_corta));
            valido = false;
        }
        if (!valido) {
            return;
        }

        // Login is checked before email, and each conflict returns with its own field error. The
        // edit path passes the user's id along with the value to existeUsuarioDeOtro and
        // existeEmailDeOtro.
        if (modoEditar) {
            if (dbHelper.existeUsuarioDeOtro(usuarioActual.getId(), login)) {
                tilLogin.setError(getString(R.string.error_usuario_usado));
                return;
            }
            if (dbHelper.existeEmailDeOtro(usuarioActual.getId(), email)) {
                tilEmail.setError(getString(R.string.error_email_usado));
                return;
            }
            int filas = dbHelper.actualizarUsuario(usuarioActual.getId(),
                    nombre, login, password, email, rol);
            // 1 is success. -2 and -3 map to the duplicate and last-admin messages, and any other
            // value maps to a generic save error.
            if (filas == 1) {
                // When the edited user is the one signed in, the row is read again and saved into
                // Sesion, so the session holds the new name and role.
                if (usuarioActual.getId() == Sesion.obtenerIdUsuario(this)) {
                    Usuario actualizado = dbHelper.obtenerUsuarioPorId(usuarioActual.getId());
                    if (actualizado != null) {
                        Sesion.guardar(this, actualizado);
                    }
                }
                MensajesUi.mostrarYCerrar(this, R.string.usuario_actualizado);
            } else if (filas == -2) {
                MensajesUi.mostrar(this, R.string.error_usuario_duplicado);
            } else if (filas == -3) {
                MensajesUi.mostrarLargo(this, R.string.error_ultimo_admin);
            } else {
                MensajesUi.mostrar(this, R.string.error_guardar_usuario);
            }
        } else {
            if (dbHelper.existeUsuario(login)) {
                tilLogin.setError(getString(R.string.error_usuario_usado));
                return;
            }
            if (dbHelper.existeEmail(email)) {
                tilEmail.setError(getString(R.string.error_email_usado));
                return;
            }
            // A positive id means the row was created. -2 maps to the duplicate message, and any
            // other value, 0 included, maps to the generic error.
            long id = dbHelper.insertarUsuario(nombre, login, password, email, rol);
            if (id > 0) {
                MensajesUi.mostrarYCerrar(this, R.string.usuario_creado);
            } else if (id == -2) {
                MensajesUi.mostrar(this, R.string.error_usuario_duplicado);
            } else {
                MensajesUi.mostrar(this, R.string.error_guardar_usuario);
            }
        }
    }

    private void confirmarEliminacion() {
        // Nothing is deleted unless the positive button is pressed; the negative button has no
        // listener and only dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.eliminar_usuario)
                .setMessage(getString(R.string.confirmar_eliminar_usuario, usuarioActual.getNombre()))
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.eliminar, (d, w) -> eliminar())
                .show();
    }

    private void eliminar() {
        // Passes the signed-in user's id along with the target. A result of 1 closes with success;
        // -2, -3 and -4 map to the sales, last-admin and own-session messages; any other value
        // gives a generic error.
        int filas = dbHelper.eliminarUsuario(usuarioActual.getId(),
                Sesion.obtenerIdUsuario(this));
        if (filas == 1) {
            MensajesUi.mostrarYCerrar(this, R.string.usuario_eliminado);
        } else if (filas == -2) {
            MensajesUi.mostrarLargo(this, R.string.error_eliminar_usuario_ventas);
        } else if (filas == -3) {
            MensajesUi.mostrarLargo(this, R.string.error_ultimo_admin);
        } else if (filas == -4) {
            MensajesUi.mostrarLargo(this, R.string.error_eliminar_usuario_sesion);
        } else {
            MensajesUi.mostrar(this, R.string.error_eliminar_usuario);
        }
    }

    private void limpiarErrores() {
        tilNombre.setError(null);
        tilLogin.setError(null);
        tilEmail.setError(null);
        tilPassword.setError(null);
    }

    private static String texto(TextInputEditText campo) {
        // A null Editable reads as "", and trimming makes whitespace-only input count as empty for
        // the TextUtils.isEmpty checks.
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }
}
