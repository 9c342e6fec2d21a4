/*
 * Runs a checkout screen where a signed-in client looks up a DNI or RUC number through
 * DecolectaClient, sees the total of the stored cart, and then records a simulated purchase
 * through DBHelper. The steps go in a fixed order. onCreate resolves the client and wires the
 * views. consultarDocumento validates the number and fills the verified-document fields through
 * aplicarDatos. confirmarSimulacion refuses to go on until those fields, the checkbox and a
 * payment method are all set. One main-thread Handler schedules the delayed database write and the
 * overlay animations, and abrirVoucher hands the sale id and document data to ConfirmacionActivity
 * as extras.
 */
package com.tellatro.solvex_commerce.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.api.DecolectaClient;
import com.tellatro.solvex_commerce.api.DniResponse;
import com.tellatro.solvex_commerce.api.RucResponse;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.utils.Constantes;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Pantalla de pago academico simulado con integracion de consulta de documento. */
public class PagoActivity extends AppCompatActivity {

    /**
     * Delay before confirmarCompraSimulada runs, during which the processing overlay fades in and
     * its rings pulse.
     */
    private static final long PROCESO_MS = 900;
    /**
     * Time the success animation stays on screen before abrirVoucher leaves; it starts after
     * PROCESO_MS, so a successful confirmation takes about 900 + 1100 = 2000 ms plus the time of
     * the database write.
     */
    private static final long EXITO_MS = 1100;

    private TextInputLayout tilDocumento;
    private TextInputEditText etDocumento;
    private MaterialButton btnConsultar;
    private ProgressBar progressDocumento;
    private View panelDatos;
    private TextView txtDocNombre;
    private TextView txtDocDireccion;
    private MaterialButton btnConfirmar;
    private View overlayExito;
    private View anilloExterno;
    private View anilloInterno;
    private View circuloCheck;
    private View panelExitoTexto;
    private TextView txtExitoTitulo;
    private TextView txtExitoSubtitulo;

    private DBHelper dbHelper;
    /**
     * Bound to the main looper, so every posted callback, including the delayed purchase write,
     * runs on the UI thread and can touch views; onDestroy drops all pending ones.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int idUsuario;
    /**
     * Either "DNI" or "RUC"; it starts as DNI, is switched by the document radio group, and the
     * late-response checks in consultarDocumento compare against it.
     */
    private String docTipo = "DNI";
    /**
     * docNumero, docNombre and docDireccion hold the last verified lookup and are passed to the
     * voucher; limpiarConsulta resets them to empty strings, never null.
     */
    private String docNumero = "";
    private String docNombre = "";
    private String docDireccion = "";
    /**
     * Set only by aplicarDatos and cleared only by limpiarConsulta; confirmarSimulacion refuses to
     * continue while it is false.
     */
    private boolean documentoVerificado;
    /**
     * True from the start of a confirmation until a failed write; it blocks double taps, keeps the
     * confirm button disabled through setConsultando, and stops onResume from reloading the total
     * mid-purchase.
     */
    private boolean confirmando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pago);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.toolbarPago), findViewById(R.id.pagoRoot));

        dbHelper = new DBHelper(this);
        idUsuario = Sesion.resolverIdCliente(this, dbHelper);
        // A non-positive id means no client could be resolved; the screen shows a message and
        // returns before any view is wired, which is why onResume also checks idUsuario.
        if (idUsuario <= 0) {
            MensajesUi.mostrarYCerrar(this, R.string.error_cliente_carrito);
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarPago);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        tilDocumento = findViewById(R.id.tilDocumento);
        etDocumento = findViewById(R.id.etDocumento);
        btnConsultar = findViewById(R.id.btnConsultarDocumento);
        progressDocumento = findViewById(R.id.progressDocumento);
        panelDatos = findViewById(R.id.panelDatosDocumento);
        txtDocNombre = findViewById(R.id.txtDocNombre);
        txtDocDireccion = findViewById(R.id.txtDocDireccion);
        btnConfirmar = findViewById(R.id.btnConfirmarSimulacion);
        overlayExito = findViewById(R.id.overlayPagoExito);
        anilloExterno = findViewById(R.id.anilloPagoExterno);
        anilloInterno = findViewById(R.id.anilloPagoInterno);
        circuloCheck = findViewById(R.id.circuloPagoCheck);
        panelExitoTexto = findViewById(R.id.panelPagoExitoTexto);
        txtExitoTitulo = findViewById(R.id.txtPagoExitoTitulo);
        txtExitoSubtitulo = findViewById(R.id.txtPagoExitoSubtitulo);

        RadioGroup grupoDoc = findViewById(R.id.grupoTipoDocumento);
        // Switching document type discards any earlier lookup and typed text, then caps input at
        // 11 characters for RUC or 8 for DNI; the cap only limits typing, while validarNumero
        // still checks exact length and digits.
        grupoDoc.setOnCheckedChangeListener((group, checkedId) -> {
            limpiarConsulta();
            if (checkedId == R.id.radioRuc) {
                docTipo = "RUC";
                tilDocumento.setHint(getString(R.string.pago_hint_ruc));
                etDocumento.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            } else {
                docTipo = "DNI";
                tilDocumento.setHint(getString(R.string.pago_hint_dni));
                etDocumento.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            }
        });

        btnConsultar.setOnClickListener(v -> consultarDocumento());
        btnConfirmar.setOnClickListener(v -> confirmarSimulacion());
    }

    @Override
    protected void onDestroy() {
        // Removes every pending delayed task, including a scheduled purchase write, ring pulse or
        // voucher launch, so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the total on each return to the foreground; it is skipped while confirmando is
        // set, so mostrarTotal cannot close the screen in the middle of a purchase.
        if (dbHelper != null && idUsuario > 0 && !confirmando) {
            mostrarTotal();
        }
    }

    private void mostrarTotal() {
        List<ItemCarrito> items = dbHelper.listarCarritoPorUsuario(idUsuario);
        // With nothing in the cart there is nothing to pay, so the screen closes with the
        // already-registered message instead of showing a zero total.
        if (items.isEmpty()) {
            MensajesUi.mostrarYCerrar(this, R.string.compra_ya_registrada);
            return;
        }
        // The total is computed by Utilidades.resumir over all cart items and formatted as a price
        // for display.
        Utilidades.ResumenImportes resumen = Utilidades.resumir(items);
        ((TextView) findViewById(R.id.txtPagoTotal))
                .setText(Utilidades.formatearPrecio(resumen.total));
    }

    private void consultarDocumento() {
        tilDocumento.setError(null);
        // A null editable is treated as an empty string, which validarNumero then rejects as a
        // required field.
        String numero = etDocumento.getText() == null
                ? ""
                : etDocumento.getText().toString().trim();
        if (!validarNumero(numero)) {
            return;
        }
        // Checked before any network work starts, so without a key the spinner is never shown and
        // the buttons stay enabled.
        if (!DecolectaClient.hayApiKey()) {
            MensajesUi.mostrarLargo(this, R.string.error_decolecta_key);
            return;
        }

        // Disables the lookup and confirm buttons until a callback runs; every callback path calls
        // setConsultando(false) before anything else.
        setConsultando(true);
        if ("RUC".equals(docTipo)) {
            // Captured so the stored number is the one that was sent, not whatever the field holds
            // when the response arrives.
            String numeroConsultado = numero;
            DecolectaClient.getApi()
                    .consultarRuc(DecolectaClient.bearer(), numero)
                    .enqueue(new Callback<RucResponse>() {
                        @Override
                        public void onResponse(Call<RucResponse> call,
                                               Response<RucResponse> response) {
                            setConsultando(false);
                            // A successful body with a blank company name is treated as not found.
                            if (response.isSuccessful() && response.body() != null) {
                                RucResponse data = response.body();
                                if (TextUtils.isEmpty(data.getRazonSocial())) {
                                    MensajesUi.mostrar(PagoActivity.this,
                                            R.string.error_documento_no_encontrado);
                                    return;
                                }
                                // A response that arrives after switching to DNI verifies nothing.
                                if (!"RUC".equals(docTipo)) {
                                    return;
                                }
                                aplicarDatos(numeroConsultado, data.getRazonSocial(),
                                        data.getDireccionCompleta());
                            } else {
                                // Non-2xx codes are turned into a message by mensajeHttp.
                                MensajesUi.mostrarLargo(PagoActivity.this,
                                        mensajeHttp(response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<RucResponse> call, Throwable t) {
                            // Connection or parsing failures land here; any earlier verified data
                            // is left as it was.
                            setConsultando(false);
                            MensajesUi.mostrarLargo(PagoActivity.this,
                                    R.string.error_documento_conexion);
                        }
                    });
        } else {
            String numeroConsultado = numero;
            DecolectaClient.getApi()
                    .consultarDni(DecolectaClient.bearer(), numero)
                    .enqueue(new Callback<DniResponse>() {
                        @Override
                        public void onResponse(Call<DniResponse> call,
                                               Response<DniResponse> response) {
                            setConsultando(false);
                            if (response.isSuccessful() && response.body() != null) {
                                DniResponse data = response.body();
                                // Only the full name is used for a DNI; the address is passed as
                                // empty, so aplicarDatos hides the address line.
                                String nombre = data.getFullName();
                                if (TextUtils.isEmpty(nombre)) {
                                    MensajesUi.mostrar(PagoActivity.this,
                                            R.string.error_documento_no_encontrado);
                                    return;
                                }
                                // Nor does a DNI response that arrives after switching to RUC.
                                if (!"DNI".equals(docTipo)) {
                                    return;
                                }
                                aplicarDatos(numeroConsultado, nombre, "");
                            } else {
                                MensajesUi.mostrarLargo(PagoActivity.this,
                                        mensajeHttp(response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<DniResponse> call, Throwable t) {
                            setConsultando(false);
                            MensajesUi.mostrarLargo(PagoActivity.this,
                                    R.string.error_documento_conexion);
                        }
                    });
        }
    }

    /**
     * Requires exactly 8 digits for DNI or exactly 11 for RUC. For example, "1234567" fails the
     * DNI length and "1234567a" fails the digit pattern, and each sets the matching error on the
     * input layout.
     */
    private boolean validarNumero(String numero) {
        if (TextUtils.isEmpty(numero)) {
            tilDocumento.setError(getString(R.string.error_campo_obligatorio));
            return false;
        }
        if ("DNI".equals(docTipo)) {
            if (numero.length() != 8 || !numero.matches("\\d{8}")) {
                tilDocumento.setError(getString(R.string.error_dni_invalido));
                return false;
            }
        } else {
            if (numero.length() != 11 || !numero.matches("\\d{11}")) {
                tilDocumento.setError(getString(R.string.error_ruc_invalido));
                return false;
            }
        }
        return true;
    }

    /**
     * Records a successful lookup and shows it; a null address becomes empty, and an empty address
     * hides its text view rather than showing a blank line.
     */
    private void aplicarDatos(String numero, String nombre, String direccion) {
        documentoVerificado = true;
        docNumero = numero;
        docNombre = nombre;
        docDireccion = direccion == null ? "" : direccion;
        panelDatos.setVisibility(View.VISIBLE);
        txtDocNombre.setText(nombre);
        if (TextUtils.isEmpty(docDireccion)) {
            txtDocDireccion.setVisibility(View.GONE);
        } else {
            txtDocDireccion.setVisibility(View.VISIBLE);
            txtDocDireccion.setText(docDireccion);
        }
        MensajesUi.mostrar(this, R.string.pago_documento_ok);
    }

    /**
     * Clears the verified state, any error and the typed number; the radio-group listener calls
     * this on every type change.
     */
    private void limpiarConsulta() {
        documentoVerificado = false;
        docNumero = "";
        docNombre = "";
        docDireccion = "";
        panelDatos.setVisibility(View.GONE);
        tilDocumento.setError(null);
        if (etDocumento.getText() != null) {
            etDocumento.getText().clear();
        }
    }

    /**
     * The confirm button stays disabled while confirmando is true, even after a lookup finishes.
     */
    private void setConsultando(boolean cargando) {
        progressDocumento.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnConsultar.setEnabled(!cargando);
        btnConfirmar.setEnabled(!cargando && !confirmando);
    }

    /**
     * 404 and 422 read as not found, and 401 and 403 as an authentication problem. Any other code,
     * for example 500, is shown inside the generic HTTP message.
     */
    private String mensajeHttp(int code) {
        if (code == 404 || code == 422) {
            return getString(R.string.error_documento_no_encontrado);
        }
        if (code == 401 || code == 403) {
            return getString(R.string.error_decolecta_auth);
        }
        return getString(R.string.error_documento_http, code);
    }

    private void confirmarSimulacion() {
        // The checks run in order: no repeat confirmation, a verified document with a name, the
        // ticked checkbox, then a chosen payment method. The first one that fails shows its
        // message and stops.
        if (confirmando) return;
        if (!documentoVerificado || TextUtils.isEmpty(docNombre)) {
            MensajesUi.mostrar(this, R.string.error_documento_requerido);
            return;
        }
        MaterialCheckBox chk = findViewById(R.id.chkPagoAcademico);
        if (!chk.isChecked()) {
            MensajesUi.mostrar(this, R.string.error_confirmar_simulacion);
            return;
        }
        RadioGroup grupo = findViewById(R.id.grupoMetodoPago);
        if (grupo.getCheckedRadioButtonId() == View.NO_ID) {
            MensajesUi.mostrar(this, R.string.error_metodo_pago);
            return;
        }

        // Set before the delayed write, so further taps and onResume are blocked while the overlay
        // is up.
        confirmando = true;
        btnConfirmar.setEnabled(false);
        mostrarOverlayProcesando();

        // The database write runs on the main thread after PROCESO_MS; a positive result is the
        // new sale id and leads to the success animation.
        handler.postDelayed(() -> {
            long resultado = dbHelper.confirmarCompraSimulada(idUsuario);
            if (resultado > 0) {
                animarExitoYAbrirVoucher(resultado);
                return;
            }
            // For any non-positive result the overlay fades out and the button is enabled again,
            // so the user can retry.
            ocultarOverlayError();
            confirmando = false;
            btnConfirmar.setEnabled(true);
            // 0: carrito vacio (compra ya registrada), -1: stock insuficiente, otro: error al guardar
            if (resultado == Constantes.COMPRA_CARRITO_VACIO) {
                MensajesUi.mostrarYCerrar(this, R.string.compra_ya_registrada);
            } else if (resultado == Constantes.COMPRA_STOCK_INSUFICIENTE) {
                MensajesUi.mostrarLargo(this, R.string.error_stock_compra);
            } else {
                MensajesUi.mostrarLargo(this, R.string.error_guardar_venta);
            }
        }, PROCESO_MS);
    }

    /**
     * Starts the overlay fully transparent with every element hidden and the check shrunk to 0.4,
     * then fades the overlay in over 280 ms and slides the text up 28 px into place over 420 ms.
     */
    private void mostrarOverlayProcesando() {
        overlayExito.setVisibility(View.VISIBLE);
        overlayExito.setAlpha(0f);
        txtExitoTitulo.setText(R.string.pago_procesando_titulo);
        txtExitoSubtitulo.setText(R.string.pago_procesando_subtitulo);

        anilloExterno.setAlpha(0f);
        anilloInterno.setAlpha(0f);
        circuloCheck.setAlpha(0f);
        circuloCheck.setScaleX(0.4f);
        circuloCheck.setScaleY(0.4f);
        panelExitoTexto.setAlpha(0f);
        panelExitoTexto.setTranslationY(28f);

        overlayExito.animate().alpha(1f).setDuration(280).start();
        ObjectAnimator textoAlpha = ObjectAnimator.ofFloat(panelExitoTexto, View.ALPHA, 0f, 1f);
        ObjectAnimator textoY = ObjectAnimator.ofFloat(panelExitoTexto, View.TRANSLATION_Y, 28f, 0f);
        AnimatorSet texto = new AnimatorSet();
        texto.playTogether(textoAlpha, textoY);
        texto.setDuration(420);
        texto.setInterpolator(new DecelerateInterpolator());
        texto.start();

        // The inner ring pulses at once and the outer one 180 ms later, so the two rings expand
        // out of step.
        pulsarAnillo(anilloInterno, 1.15f, 700);
        handler.postDelayed(() -> pulsarAnillo(anilloExterno, 1.25f, 900), 180);
    }

    /**
     * Each pulse restarts the ring from 0.7 scale and 0.85 alpha, then grows it to escala while
     * fading to zero; it plays once and does not loop.
     */
    private void pulsarAnillo(View anillo, float escala, long duracion) {
        anillo.setScaleX(0.7f);
        anillo.setScaleY(0.7f);
        anillo.setAlpha(0.85f);
        anillo.animate()
                .scaleX(escala)
                .scaleY(escala)
                .alpha(0f)
                .setDuration(duracion)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Swaps the overlay text to the success strings, pops the check from 0.4 to full scale with an
     * overshoot, pulses both rings larger than while processing, and opens the voucher after
     * EXITO_MS.
     */
    private void animarExitoYAbrirVoucher(long idVenta) {
        txtExitoTitulo.setText(R.string.pago_exito_titulo);
        txtExitoSubtitulo.setText(R.string.pago_exito_subtitulo);
        ObjectAnimator checkAlpha = ObjectAnimator.ofFloat(circuloCheck, View.ALPHA, 0f, 1f);
        ObjectAnimator checkSx = ObjectAnimator.ofFloat(circuloCheck, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator checkSy = ObjectAnimator.ofFloat(circuloCheck, View.SCALE_Y, 0.4f, 1f);
        AnimatorSet check = new AnimatorSet();
        check.playTogether(checkAlpha, checkSx, checkSy);
        check.setDuration(520);
        check.setInterpolator(new OvershootInterpolator(1.4f));
        check.start();

        pulsarAnillo(anilloInterno, 1.35f, 780);
        handler.postDelayed(() -> pulsarAnillo(anilloExterno, 1.5f, 980), 120);
        handler.postDelayed(() -> abrirVoucher(idVenta), EXITO_MS);
    }

    /**
     * Passes the sale id, the payment method code and the verified document data as extras, fades
     * between screens, and finishes this activity so back navigation does not return to the paid
     * checkout.
     */
    private void abrirVoucher(long idVenta) {
        Intent intent = new Intent(this, ConfirmacionActivity.class);
        intent.putExtra("extra_venta_id", idVenta);
        intent.putExtra("extra_metodo_pago", metodoSeleccionado());
        intent.putExtra("extra_doc_tipo", docTipo);
        intent.putExtra("extra_doc_numero", docNumero);
        intent.putExtra("extra_doc_nombre", docNombre);
        intent.putExtra("extra_doc_direccion", docDireccion);
        Bundle options = ActivityOptionsCompat.makeCustomAnimation(
                this,
                android.R.anim.fade_in,
                android.R.anim.fade_out).toBundle();
        startActivity(intent, options);
        finish();
    }

    /**
     * Fades the overlay out over 220 ms, then hides it, restores alpha to 1 and removes the
     * listener, because a listener set on a view's ViewPropertyAnimator stays attached to later
     * animate() calls on that view.
     */
    private void ocultarOverlayError() {
        overlayExito.animate()
                .alpha(0f)
                .setDuration(220)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        overlayExito.setVisibility(View.GONE);
                        overlayExito.setAlpha(1f);
                        overlayExito.animate().setListener(null);
                    }
                })
                .start();
    }

    /**
     * Maps the checked payment radio button to the code sent to the voucher; any other checked id
     * falls through to "pago_prueba".
     */
    private String metodoSeleccionado() {
        int idMetodo = ((RadioGroup) findViewById(R.id.grupoMetodoPago)).getCheckedRadioButtonId();
        if (idMetodo == R.id.radioContraEntrega) {
            return "contra_entrega";
        }
        if (idMetodo == R.id.radioDemo) {
            return "demo_academico";
        }
        return "pago_prueba";
    }
}
