/*
 * Shows a list of past sales, either for the signed-in customer or, in admin mode, for every
 * customer. onCreate decides the mode and the customer id, then sets up the toolbar and the
 * RecyclerView. onResume reloads the list from SQLite each time the screen returns to the front,
 * so it reflects changes made on other screens. Tapping a row opens DetallePedidoActivity with
 * that sale's id, and the admin flag is passed along when it applies.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.VentaAdapter;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;

import java.util.List;

/**
 * Historial de compras del cliente y, en modo administración, de todos los clientes.
 */
public class HistorialActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    private VentaAdapter adapter;

    private int idUsuario;
    private boolean modoAdmin;

    private RecyclerView rvHistorial;
    private View panelVacio;
    private TextView txtVacio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_historial);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.configurar(this, R.id.nav_historial);
        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.toolbarHistorial), findViewById(R.id.navCliente));

        dbHelper = new DBHelper(this);
        // Admin mode needs both the intent flag and an admin session. If a customer session sends
        // the flag, the screen falls back to that customer's own history.
        modoAdmin = getIntent().getBooleanExtra("extra_historial_admin", false)
                && Sesion.esAdministrador(this);

        if (modoAdmin) {
            // In admin mode this id is never read, because cargarHistorial calls listarVentas
            // instead of the per-user query.
            idUsuario = 0;
        } else {
            idUsuario = Sesion.resolverIdCliente(this, dbHelper);
            // A non-positive id means no customer could be resolved. The screen shows an error and
            // closes without building its views.
            if (idUsuario <= 0) {
                MensajesUi.mostrarYCerrar(this, R.string.error_cliente_carrito);
                return;
            }
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarHistorial);
        toolbar.setTitle(modoAdmin ? R.string.historial_admin_titulo : R.string.historial_titulo);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        rvHistorial = findViewById(R.id.rvHistorial);
        panelVacio = findViewById(R.id.panelHistorialVacio);
        txtVacio = findViewById(R.id.txtHistorialVacio);

        adapter = new VentaAdapter(modoAdmin, this::abrirDetalle);
        rvHistorial.setLayoutManager(new LinearLayoutManager(this));
        rvHistorial.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dbHelper != null) {
            // Reloading here rather than only in onCreate refreshes the list and the nav badges
            // after returning from the detail screen.
            cargarHistorial();
            NavegacionCliente.actualizarBadges(this, dbHelper, null);
        }
    }

    /**
     * Picks the data source by mode and hands the list to the adapter. It then shows either the
     * list or the empty panel, never both. For example, an empty result makes panelVacio VISIBLE
     * and rvHistorial GONE, and the empty text matches the mode.
     */
    private void cargarHistorial() {
        List<Venta> ventas = modoAdmin
                ? dbHelper.listarVentas()
                : dbHelper.listarVentasDeUsuario(idUsuario);
        adapter.setVentas(ventas);

        boolean vacio = ventas.isEmpty();
        panelVacio.setVisibility(vacio ? View.VISIBLE : View.GONE);
        rvHistorial.setVisibility(vacio ? View.GONE : View.VISIBLE);
        txtVacio.setText(modoAdmin ? R.string.historial_admin_vacio : R.string.historial_vacio);
    }

    private void abrirDetalle(Venta venta) {
        Intent intent = new Intent(this, DetallePedidoActivity.class);
        // The cast stores the id as a long extra, so the receiving screen must read it with a long
        // lookup. A Bundle lookup of a different type returns the default value instead.
        intent.putExtra("extra_venta_id", (long) venta.getId());
        if (modoAdmin) {
            // The flag is forwarded so the detail screen opens in the same admin mode as this
            // list.
            intent.putExtra("extra_historial_admin", true);
        }
        startActivity(intent);
    }
}
