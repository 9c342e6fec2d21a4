/*
 * Shows the current client's cart from the local database, lets the user change quantities or
 * remove lines, and opens ResumenCompraActivity to continue. onCreate resolves the client id and
 * stops early when it is not positive, leaving the list and adapter unset. onResume checks the id
 * before touching them. Each change goes through DBHelper, and cargarCarrito then rebuilds the
 * whole view from a fresh query: list, empty state, totals and whether the continue button is
 * enabled.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.CarritoAdapter;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.List;

public class CarritoActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    /**
     * Set from Sesion.resolverIdCliente. Only values above zero lead to the cart being loaded.
     */
    private int idUsuario;
    private CarritoAdapter adapter;
    private RecyclerView rvCarrito;
    private View panelVacio;
    private TextView txtVacio;
    private LinearLayout panelResumen;
    private TextView txtSubtotal;
    private TextView txtIgv;
    private TextView txtTotal;
    private MaterialButton btnContinuar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_carrito);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.configurar(this, R.id.nav_carrito);
        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.toolbarCarrito), findViewById(R.id.navCliente));

        dbHelper = new DBHelper(this);
        idUsuario = Sesion.resolverIdCliente(this, dbHelper);
        // A negative id and a zero id each show their own message through mostrarYCerrar, and
        // setup stops before any view or adapter is bound.
        if (idUsuario < 0) {
            MensajesUi.mostrarYCerrar(this, R.string.error_admin_no_compra);
            return;
        }
        if (idUsuario == 0) {
            MensajesUi.mostrarYCerrar(this, R.string.error_cliente_carrito);
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarCarrito);
        toolbar.setNavigationOnClickListener(v ->
                getOnBackPressedDispatcher().onBackPressed());

        rvCarrito = findViewById(R.id.rvCarrito);
        panelVacio = findViewById(R.id.panelCarritoVacio);
        txtVacio = findViewById(R.id.txtCarritoVacio);
        panelResumen = findViewById(R.id.panelResumen);
        txtSubtotal = findViewById(R.id.txtResumenSubtotal);
        txtIgv = findViewById(R.id.txtResumenIgv);
        txtTotal = findViewById(R.id.txtResumenTotal);
        btnContinuar = findViewById(R.id.btnContinuar);

        // CLEAR_TOP with SINGLE_TOP brings an existing ClienteMainActivity to the front instead of
        // stacking a new one above this screen.
        findViewById(R.id.btnIrCatalogoVacio).setOnClickListener(v -> {
            Intent inicio = new Intent(this, ClienteMainActivity.class);
            inicio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(inicio);
        });

        adapter = new CarritoAdapter(new CarritoAdapter.OnCarritoAccionListener() {
            @Override
            public void onAumentar(ItemCarrito item) {
                cambiarCantidad(item, item.getCantidad() + 1);
            }

            @Override
            public void onReducir(ItemCarrito item) {
                // Quantity never drops below 1 from this button. Removing a line takes the
                // explicit delete action.
                if (item.getCantidad() <= 1) {
                    MensajesUi.mostrar(CarritoActivity.this, R.string.carrito_minimo);
                    return;
                }
                cambiarCantidad(item, item.getCantidad() - 1);
            }

            @Override
            public void onEliminar(ItemCarrito item) {
                confirmarEliminar(item);
            }
        });
        rvCarrito.setLayoutManager(new LinearLayoutManager(this));
        rvCarrito.setAdapter(adapter);

        btnContinuar.setOnClickListener(v -> {
            // Checks the adapter count because the button can still receive a click while the list
            // is empty.
            if (adapter.getItemCount() == 0) {
                MensajesUi.mostrar(this, R.string.carrito_vacio);
                return;
            }
            startActivity(new Intent(this, ResumenCompraActivity.class));
        });

        cargarCarrito();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id guard keeps cargarCarrito from running on the null adapter left by an early
        // return in onCreate. The list reloads on every resume so edits made on other screens show
        // up.
        if (dbHelper != null && idUsuario > 0) {
            cargarCarrito();
            NavegacionCliente.actualizarBadges(this, dbHelper, null);
        }
    }

    /**
     * Rebuilds the screen from the database rather than patching the adapter. The empty state and
     * the content panels are shown as opposites of each other, and totals are only computed for a
     * non-empty list.
     */
    private void cargarCarrito() {
        List<ItemCarrito> items = dbHelper.listarCarritoPorUsuario(idUsuario);
        adapter.setItems(items);

        boolean vacio = items.isEmpty();
        boolean stockOk = hayStockSuficiente(items);
        View panelContenido = findViewById(R.id.panelCarritoContenido);

        panelVacio.setVisibility(vacio ? View.VISIBLE : View.GONE);
        txtVacio.setVisibility(View.VISIBLE);
        // The content panel is looked up by id and may be absent, so it is only toggled when
        // found.
        if (panelContenido != null) {
            panelContenido.setVisibility(vacio ? View.GONE : View.VISIBLE);
        }
        rvCarrito.setVisibility(vacio ? View.GONE : View.VISIBLE);
        panelResumen.setVisibility(vacio ? View.GONE : View.VISIBLE);
        // Continue stays disabled when any line fails the stock check, even if the cart is not
        // empty.
        btnContinuar.setEnabled(!vacio && stockOk);

        if (!vacio) {
            Utilidades.ResumenImportes resumen = Utilidades.resumir(items);
            txtSubtotal.setText(Utilidades.formatearPrecio(resumen.subtotal));
            txtIgv.setText(Utilidades.formatearPrecio(resumen.igv));
            txtTotal.setText(Utilidades.formatearPrecio(resumen.total));
        }
    }

    /**
     * Fails as soon as a line has no product or asks for more than the stock. For example,
     * quantity 3 against stock 2 returns false. An empty list returns true.
     */
    private boolean hayStockSuficiente(List<ItemCarrito> items) {
        for (ItemCarrito item : items) {
            if (item.getProducto() == null || item.getCantidad() > item.getProducto().getStock()) {
                return false;
            }
        }
        return true;
    }

    private void cambiarCantidad(ItemCarrito item, int nuevaCantidad) {
        int resultado = dbHelper.actualizarCantidadCarrito(item.getId(), idUsuario, nuevaCantidad);
        // Only a result of 1 counts as success. Results -1 and -2 show the stock message with the
        // product's current stock, using 0 when the product is missing, and any other value shows
        // the database error.
        if (resultado == 1) {
            cargarCarrito();
        } else if (resultado == -2 || resultado == -1) {
            int stock = item.getProducto() == null ? 0 : item.getProducto().getStock();
            MensajesUi.mostrar(this, getString(R.string.error_cantidad_stock, stock));
        } else {
            MensajesUi.mostrar(this, R.string.error_sqlite);
        }
    }

    private void confirmarEliminar(ItemCarrito item) {
        // An empty name is used when the product is missing, so the dialog can still be built.
        String nombre = item.getProducto() == null ? "" : item.getProducto().getNombre();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.eliminar_del_carrito)
                .setMessage(getString(R.string.confirmar_quitar_carrito, nombre))
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.eliminar, (d, w) -> {
                    // The delete call is given both the item id and the user id. A false result
                    // keeps the list as it is and shows the database error.
                    if (dbHelper.eliminarItemCarrito(item.getId(), idUsuario)) {
                        cargarCarrito();
                    } else {
                        MensajesUi.mostrar(this, R.string.error_sqlite);
                    }
                })
                .show();
    }
}
