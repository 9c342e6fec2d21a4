/*
 * Shows the receipt for a finished sale: it reads the sale id from the Intent, loads that sale
 * through DBHelper for the resolved client, fills the receipt fields and then plays a staggered
 * entry animation. The document, holder, address and payment-method texts come straight from
 * Intent extras, not from the stored sale. Both the back gesture and the catalog button go through
 * irAlCatalogo, so leaving this screen lands on the client main screen instead of the checkout
 * flow. The delayed animation stages share one main-thread Handler, which is emptied in onDestroy.
 */
package com.tellatro.solvex_commerce.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

/**
 * Pantalla de comprobante tras pagar.
 * Muestra código, fecha, estado, método de pago y total del pedido.
 */
public class ConfirmacionActivity extends AppCompatActivity {

    /**
     * Queues the delayed animation stages on the UI thread; it belongs to this activity and is
     * cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_confirmacion);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarConfirmacion),
                findViewById(R.id.confirmacionRoot));

        // A missing extra yields 0, so an absent id and a non-positive id both stop here, before
        // the back callback is registered or any view is filled.
        long idVenta = getIntent().getLongExtra("extra_venta_id", 0);
        if (idVenta <= 0) {
            MensajesUi.mostrarYCerrar(this, R.string.error_guardar_venta);
            return;
        }

        // Replaces the default back behaviour so that back returns to the catalog instead of the
        // previous payment screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { irAlCatalogo(); }
        });

        DBHelper dbHelper = new DBHelper(this);
        int idUsuario = Sesion.resolverIdCliente(this, dbHelper);
        // A positive client id restricts the lookup to that user's sales; zero or a negative id
        // passes null, so the lookup is not filtered by user.
        Venta venta = dbHelper.obtenerVentaPorId(idVenta, idUsuario > 0 ? idUsuario : null);
        // Even when the sale cannot be loaded, the user is sent to the catalog rather than back
        // into the payment flow.
        if (venta == null) {
            MensajesUi.mostrarLargo(this, R.string.error_guardar_venta);
            irAlCatalogo();
            return;
        }

        ((TextView) findViewById(R.id.txtConfirmacionId))
                .setText(getString(R.string.venta_id, venta.getId()));
        ((TextView) findViewById(R.id.txtConfirmacionFecha))
                .setText(getString(R.string.pedido_fecha, Utilidades.formatearFecha(venta.getFecha())));
        ((TextView) findViewById(R.id.txtConfirmacionEstado))
                .setText(getString(R.string.pedido_estado_simulado, venta.getEstado()));
        ((TextView) findViewById(R.id.txtConfirmacionMetodo))
                .setText(getString(R.string.pedido_metodo, textoMetodo()));
        ((TextView) findViewById(R.id.txtConfirmacionTotal))
                .setText(Utilidades.formatearPrecio(venta.getTotal()));

        // Runs after the main fields are set; the animation only changes alpha, scale and
        // translation, never text.
        mostrarDocumentoConfirmacion();
        animarEntradaVoucher();

        findViewById(R.id.btnVerHistorial).setOnClickListener(v ->
                startActivity(new Intent(this, HistorialActivity.class)));
        findViewById(R.id.btnVolverCatalogo).setOnClickListener(v -> irAlCatalogo());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending postDelayed stages so none of them starts animating views of a
        // destroyed activity, for example when the user leaves within the first 620 ms.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Animación en cascada de la entrada del comprobante. */
    private void animarEntradaVoucher() {
        View check   = findViewById(R.id.panelCheckConfirmacion);
        View ok      = findViewById(R.id.txtConfirmacionOk);
        View aviso   = findViewById(R.id.txtConfirmacionAviso);
        View voucher = findViewById(R.id.cardVoucher);
        View acciones = findViewById(R.id.panelConfirmacionAcciones);

        // Check que aparece con rebote
        AnimatorSet checkSet = new AnimatorSet();
        // Timeline of the cascade: the check runs 0–480 ms, the texts 180–540 ms, the card 320–880
        // ms and the buttons 620–1000 ms, so each stage begins before the previous one ends.
        checkSet.playTogether(
                ObjectAnimator.ofFloat(check, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(check, View.SCALE_X, 0.5f, 1f),
                ObjectAnimator.ofFloat(check, View.SCALE_Y, 0.5f, 1f));
        checkSet.setDuration(480);
        // A tension of 1.35 makes the scale briefly pass 1 before it settles, which produces the
        // bounce; the card later uses a gentler 0.85.
        checkSet.setInterpolator(new OvershootInterpolator(1.35f));
        checkSet.start();

        // Delays are counted from this call, not from the end of the previous stage.
        handler.postDelayed(() -> {
            AnimatorSet textos = new AnimatorSet();
            textos.playTogether(
                    ObjectAnimator.ofFloat(ok, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(ok, View.TRANSLATION_Y, 16f, 0f),
                    ObjectAnimator.ofFloat(aviso, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(aviso, View.TRANSLATION_Y, 12f, 0f));
            textos.setDuration(360);
            textos.setInterpolator(new DecelerateInterpolator());
            textos.start();
        }, 180);

        handler.postDelayed(() -> {
            AnimatorSet card = new AnimatorSet();
            card.playTogether(
                    ObjectAnimator.ofFloat(voucher, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(voucher, View.TRANSLATION_Y, 48f, 0f),
                    ObjectAnimator.ofFloat(voucher, View.SCALE_X, 0.94f, 1f),
                    ObjectAnimator.ofFloat(voucher, View.SCALE_Y, 0.94f, 1f));
            card.setDuration(560);
            card.setInterpolator(new OvershootInterpolator(0.85f));
            card.start();
        }, 320);

        handler.postDelayed(() -> {
            AnimatorSet botones = new AnimatorSet();
            botones.playTogether(
                    ObjectAnimator.ofFloat(acciones, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(acciones, View.TRANSLATION_Y, 24f, 0f));
            botones.setDuration(380);
            botones.setInterpolator(new DecelerateInterpolator());
            botones.start();
        }, 620);
    }

    /**
     * Each optional line becomes visible only when its extras are present and non-empty; otherwise
     * its visibility stays as the layout defines it.
     */
    private void mostrarDocumentoConfirmacion() {
        String tipo = getIntent().getStringExtra("extra_doc_tipo");
        String numero = getIntent().getStringExtra("extra_doc_numero");
        String nombre = getIntent().getStringExtra("extra_doc_nombre");
        String direccion = getIntent().getStringExtra("extra_doc_direccion");

        TextView txtDoc = findViewById(R.id.txtConfirmacionDocumento);
        TextView txtTitular = findViewById(R.id.txtConfirmacionTitular);
        TextView txtDir = findViewById(R.id.txtConfirmacionDireccion);

        // The document line needs both type and number, but only the number is checked for
        // emptiness, so an empty type still passes.
        if (tipo != null && numero != null && !numero.isEmpty()) {
            txtDoc.setVisibility(View.VISIBLE);
            txtDoc.setText(getString(R.string.pedido_documento, tipo, numero));
        }
        if (nombre != null && !nombre.isEmpty()) {
            txtTitular.setVisibility(View.VISIBLE);
            txtTitular.setText(getString(R.string.pedido_titular, nombre));
        }
        if (direccion != null && !direccion.isEmpty()) {
            txtDir.setVisibility(View.VISIBLE);
            txtDir.setText(getString(R.string.pedido_direccion, direccion));
        }
    }

    /**
     * The literal is compared against the extra, so a null extra falls through to the default;
     * "contra_entrega" picks the cash-on-delivery text, while null or any unknown value picks
     * metodo_pago_prueba.
     */
    private String textoMetodo() {
        String metodo = getIntent().getStringExtra("extra_metodo_pago");
        if ("contra_entrega".equals(metodo)) {
            return getString(R.string.metodo_pago_contraentrega);
        }
        if ("demo_academico".equals(metodo)) {
            return getString(R.string.metodo_pago_demo);
        }
        return getString(R.string.metodo_pago_prueba);
    }

    private void irAlCatalogo() {
        Intent intent = new Intent(this, ClienteMainActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing ClienteMainActivity in the task has the
        // activities above it closed and receives this Intent instead of being recreated; finish()
        // removes this screen in every case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
