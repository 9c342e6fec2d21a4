/*
 * Shows an order summary for the signed-in client before payment. It resolves the client id
 * through Sesion, lists that client's cart rows from DBHelper in a ResumenPedidoAdapter, and fills
 * the header, the unit count and the amounts from Utilidades. onCreate wires the views once, while
 * onResume calls cargarResumen each time the screen is shown, so the summary and the pay button's
 * state are rebuilt from the database on every return. The pay button opens PagoActivity and is
 * enabled only while every cart line has a product with enough stock.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.ResumenPedidoAdapter;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.List;
import java.util.Locale;

public class ResumenCompraActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    private int idUsuario;
    private ResumenPedidoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_resumen_compra);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarResumen),
                findViewById(R.id.barraResumenCta));

        dbHelper = new DBHelper(this);
        // A non-positive id means no client was resolved. The early return leaves adapter unset
        // and the pay button unwired, which is why onResume also checks idUsuario before loading.
        idUsuario = Sesion.resolverIdCliente(this, dbHelper);
        if (idUsuario <= 0) {
            MensajesUi.mostrarYCerrar(this, R.string.error_cliente_carrito);
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarResumen);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        adapter = new ResumenPedidoAdapter();
        RecyclerView rv = findViewById(R.id.rvResumenProductos);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        findViewById(R.id.btnIrPago).setOnClickListener(v ->
                startActivity(new Intent(this, PagoActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps cargarResumen off the early-return path of onCreate, where the adapter was never
        // created.
        if (dbHelper != null && idUsuario > 0) {
            cargarResumen();
        }
    }

    /** Todo el desglose del pedido se calcula y pinta de una sola vez. */
    private void cargarResumen() {
        List<ItemCarrito> items = dbHelper.listarCarritoPorUsuario(idUsuario);
        // An empty cart has nothing to summarise, so mostrarYCerrar is called before any view is
        // filled.
        if (items.isEmpty()) {
            MensajesUi.mostrarYCerrar(this, R.string.carrito_vacio);
            return;
        }

        adapter.setItems(items);

        // Una sola fecha para el nro de pedido y la fecha mostrada.
        String fechaIso = Utilidades.fechaAhora();
        TextView txtNumero = findViewById(R.id.txtBoletaNumero);
        TextView txtCliente = findViewById(R.id.txtPedidoCliente);
        TextView txtFecha = findViewById(R.id.txtPedidoFecha);
        TextView txtItems = findViewById(R.id.txtPedidoItems);
        txtNumero.setText(numeroBoleta(fechaIso, idUsuario));
        txtCliente.setText(Sesion.resolverNombreCliente(this, dbHelper));
        txtFecha.setText(Utilidades.formatearFecha(fechaIso));

        // Counts units, not lines: two items with quantities 2 and 3 give 2 lines and 5 units for
        // the boleta_detalle_items text.
        int unidades = 0;
        for (ItemCarrito item : items) {
            unidades += item.getCantidad();
        }
        txtItems.setText(getString(R.string.boleta_detalle_items,
                items.size(), unidades));

        Utilidades.ResumenImportes resumen = Utilidades.resumir(items);
        ((TextView) findViewById(R.id.txtResumenSubtotal))
                .setText(Utilidades.formatearPrecio(resumen.subtotal));
        ((TextView) findViewById(R.id.txtResumenIgv))
                .setText(Utilidades.formatearPrecio(resumen.igv));
        ((TextView) findViewById(R.id.txtResumenTotal))
                .setText(Utilidades.formatearPrecio(resumen.total));

        // Stops at the first line whose product is missing or whose quantity exceeds stock, for
        // example quantity 4 against stock 3. Because this runs on every resume, the button is
        // enabled again once all lines pass.
        boolean stockOk = true;
        for (ItemCarrito item : items) {
            if (item.getProducto() == null
                    || item.getCantidad() > item.getProducto().getStock()) {
                stockOk = false;
                break;
            }
        }
        MaterialButton btnIrPago = findViewById(R.id.btnIrPago);
        btnIrPago.setEnabled(stockOk);
        if (!stockOk) {
            MensajesUi.mostrarLargo(this, R.string.error_stock_compra);
        }
    }

    /** Nro de pedido determinista por cliente y fecha: B001-#######. */
    private String numeroBoleta(String fechaIso, int idCliente) {
        // Keeps only the digits and at most the last seven of them, so a 14-digit timestamp string
        // is cut to its final 7. Their hash plus the client id, taken mod 10,000,000, gives the
        // same number for the same date string and client. Locale.US keeps the zero-padded seven
        // digits in ASCII.
        String digitos = fechaIso.replaceAll("\\D", "");
        if (digitos.length() > 7) {
            digitos = digitos.substring(digitos.length() - 7);
        }
        int numero = (Math.abs(digitos.hashCode()) + idCliente) % 10_000_000;
        return String.format(Locale.US, "B001-%07d", numero);
    }
}
