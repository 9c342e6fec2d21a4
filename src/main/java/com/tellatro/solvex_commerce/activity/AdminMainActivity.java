/*
 * Builds the admin screen, whose bottom navigation swaps between four panels (summary, local
 * products, users, orders), each filled from DBHelper queries. onCreate only wires views, adapters
 * and listeners. The data is loaded by recargar, which onResume calls after creation and after
 * every return from a form, the order detail or any other launched screen. Search fields reload
 * their own list on each edit, and a successful product delete reloads everything. Every full
 * reload ends by rewriting the local export of users and local products through SemillaJson.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.ProductoAdminAdapter;
import com.tellatro.solvex_commerce.adapter.UsuarioAdminAdapter;
import com.tellatro.solvex_commerce.adapter.VentaAdapter;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.DiaVenta;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.model.ProductoVendido;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.SemillaJson;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Panel de administración: resumen de ventas, productos locales, usuarios y pedidos.
 * Solo para sesiones de administrador.
 */
public class AdminMainActivity extends AppCompatActivity {

    /**
     * Number of days asked of listarTotalesUltimosDias; pintarBarras draws one column per entry it
     * returns.
     */
    private static final int DIAS_GRAFICO = 7;
    /**
     * Row limit passed to listarTopProductosVendidos for the best-sellers list.
     */
    private static final int TOP_PRODUCTOS = 5;

    /**
     * Created only after the admin check passes, so it stays null when onCreate ends early;
     * onResume uses that to skip loading.
     */
    private DBHelper dbHelper;
    private ProductoAdminAdapter productosAdapter;
    private UsuarioAdminAdapter usuariosAdapter;
    private VentaAdapter pedidosAdapter;
    private EditText etBuscarProductos;
    private EditText etBuscarUsuarios;
    /**
     * The four panel views, in the same order as the navigation ids in mostrarPanel, which pairs
     * them by index.
     */
    private View[] paneles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same rule as the admin forms: a non-admin session never builds the panel.
        if (!Sesion.esAdministrador(this)) {
            MensajesUi.mostrarLargo(this, R.string.error_solo_admin);
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_admin_main);
        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarAdmin), findViewById(R.id.navAdmin));

        dbHelper = new DBHelper(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbarAdmin);
        // Returns true for the three handled menu ids and false for any other, leaving those to
        // default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_catalogo_api) {
                startActivity(new Intent(this, CatalogoApiActivity.class));
                return true;
            }
            if (id == R.id.action_historial) {
                Intent intent = new Intent(this, HistorialActivity.class);
                // The history screen is opened with the admin flag set, the same extra the order
                // detail receives below.
                intent.putExtra("extra_historial_admin", true);
                startActivity(intent);
                return true;
            }
            if (id == R.id.action_cerrar_sesion_admin) {
                confirmarCerrarSesion();
                return true;
            }
            return false;
        });

        paneles = new View[]{
                findViewById(R.id.panelAdminDashboard),
                findViewById(R.id.panelAdminProductos),
                findViewById(R.id.panelAdminUsuarios),
                findViewById(R.id.panelAdminPedidos)
        };
        BottomNavigationView nav = findViewById(R.id.navAdmin);
        // Returning true lets the navigation mark the tapped item as selected.
        nav.setOnItemSelectedListener(item -> {
            mostrarPanel(item.getItemId());
            return true;
        });

        // Edit opens the product form in edit mode with only the product id; delete asks for
        // confirmation first.
        productosAdapter = new ProductoAdminAdapter(new ProductoAdminAdapter.OnAdminAccionListener() {
            @Override
            public void onEditar(Producto producto) {
                Intent intent = new Intent(AdminMainActivity.this, ProductoFormActivity.class);
                intent.putExtra("extra_modo_form", "editar");
                intent.putExtra("extra_producto_id", producto.getId());
                startActivity(intent);
            }

            @Override
            public void onEliminar(Producto producto) {
                confirmarEliminarProducto(producto);
            }
        });
        configurarLista(R.id.rvAdminProductos, productosAdapter);

        // Users can only be edited from this list; the row callback opens the user form with the
        // user id.
        usuariosAdapter = new UsuarioAdminAdapter(usuario -> {
            Intent intent = new Intent(this, UsuarioFormActivity.class);
            intent.putExtra("extra_modo_form", "editar");
            intent.putExtra("extra_usuario_id", usuario.getId());
            startActivity(intent);
        });
        configurarLista(R.id.rvAdminUsuarios, usuariosAdapter);

        // Admin mode makes each order row show the client name when the sale carries one.
        pedidosAdapter = new VentaAdapter(true, venta -> {
            Intent intent = new Intent(this, DetallePedidoActivity.class);
            // The sale id is widened to long, so it is stored as a long extra.
            intent.putExtra("extra_venta_id", (long) venta.getId());
            intent.putExtra("extra_historial_admin", true);
            startActivity(intent);
        });
        configurarLista(R.id.rvAdminPedidos, pedidosAdapter);

        findViewById(R.id.fabNuevoProducto).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProductoFormActivity.class);
            intent.putExtra("extra_modo_form", "crear");
            startActivity(intent);
        });
        findViewById(R.id.btnAgregarUsuario).setOnClickListener(v -> {
            Intent intent = new Intent(this, UsuarioFormActivity.class);
            intent.putExtra("extra_modo_form", "crear");
            startActivity(intent);
        });

        etBuscarProductos = findViewById(R.id.etBuscarProductos);
        etBuscarUsuarios = findViewById(R.id.etBuscarUsuarios);
        // Each keystroke reloads its list from the database with the current text as filter.
        etBuscarProductos.addTextChangedListener(new Recargar(this::cargarProductos));
        etBuscarUsuarios.addTextChangedListener(new Recargar(this::cargarUsuarios));

        // This only sets visibility; the panel lists are filled on the first onResume, which
        // follows onCreate.
        mostrarPanel(R.id.nav_admin_dashboard);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forms and the order detail change the data, so every return reloads all panels.
        if (dbHelper != null) {
            recargar();
        }
    }

    /** Each reload also refreshes the local export of users and local products. */
    private void recargar() {
        cargarDashboard();
        cargarProductos();
        cargarUsuarios();
        cargarPedidos();
        exportarEstado();
    }

    /**
     * Gives a RecyclerView a vertical linear layout and its adapter; called once per list in
     * onCreate.
     */
    private void configurarLista(int idLista, RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = findViewById(idLista);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

    /**
     * Shows the panel whose navigation id matches and hides the other three; an unknown id hides
     * all four.
     */
    private void mostrarPanel(int itemId) {
        int[] items = {R.id.nav_admin_dashboard, R.id.nav_admin_productos,
                R.id.nav_admin_usuarios, R.id.nav_admin_pedidos};
        for (int i = 0; i < items.length; i++) {
            // Index i of items must name the panel at index i of paneles, so both arrays have to
            // change together.
            paneles[i].setVisibility(items[i] == itemId ? View.VISIBLE : View.GONE);
        }
    }

    private void cargarDashboard() {
        // Total and order count are read once and reused, so the average below uses the same
        // figures as the cards, e.g. 300 over 4 orders gives 75.
        double totalVentas = dbHelper.sumarTotalVentas();
        int pedidos = dbHelper.contarVentas();
        llenarTarjeta(R.id.cardDashVentas, R.string.admin_dash_ventas,
                Utilidades.formatearPrecio(totalVentas));
        llenarTarjeta(R.id.cardDashPedidos, R.string.admin_nav_pedidos, String.valueOf(pedidos));
        llenarTarjeta(R.id.cardDashProductos, R.string.admin_nav_productos,
                String.valueOf(dbHelper.contarProductosLocales()));
        llenarTarjeta(R.id.cardDashUsuarios, R.string.admin_nav_usuarios,
                String.valueOf(dbHelper.contarUsuarios()));
        // No orders means an average of zero rather than a division by zero.
        double promedio = pedidos > 0 ? totalVentas / pedidos : 0;
        ((TextView) findViewById(R.id.txtDashTicket)).setText(
                getString(R.string.admin_ticket_promedio, Utilidades.formatearPrecio(promedio)));

        // Both sections are rebuilt from scratch on each call, so repeated reloads replace rows
        // rather than append them.
        pintarBarras(dbHelper.listarTotalesUltimosDias(DIAS_GRAFICO));
        pintarTopProductos(dbHelper.listarTopProductosVendidos(TOP_PRODUCTOS));
    }

    /**
     * Cards share the same child ids, so the value and label are looked up inside the given card;
     * an activity-wide lookup would find only the first card's views.
     */
    private void llenarTarjeta(int idTarjeta, int etiquetaRes, String valor) {
        View tarjeta = findViewById(idTarjeta);
        ((TextView) tarjeta.findViewById(R.id.txtDashStatValor)).setText(valor);
        ((TextView) tarjeta.findViewById(R.id.txtDashStatLabel)).setText(etiquetaRes);
    }

    /** Bar height is proportional to the best day of the period; a day without sales keeps a stub. */
    private void pintarBarras(List<DiaVenta> dias) {
        LinearLayout panel = findViewById(R.id.panelBarrasVentas);
        // Cleared first because every onResume redraws the chart.
        panel.removeAllViews();
        // Largest daily total; stays 0 when the list is empty or no day sold anything.
        double maximo = 0;
        for (DiaVenta dia : dias) {
            maximo = Math.max(maximo, dia.getTotal());
        }
        // Converts 120 dp and 4 dp to pixels; at a density of 2.0 that is 240 px and 8 px.
        float densidad = getResources().getDisplayMetrics().density;
        int alturaMaxima = (int) (120 * densidad);
        int alturaMinima = (int) (4 * densidad);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (DiaVenta dia : dias) {
            View columna = inflater.inflate(R.layout.item_admin_barra_dia, panel, false);
            View barra = columna.findViewById(R.id.barraDiaVenta);
            // Scales linearly against the best day: with a best day of 200 and this day at 50, a
            // 240 px maximum gives 60 px. With maximo at 0 the division is skipped and the height
            // is 0.
            int altura = maximo > 0 ? (int) (alturaMaxima * dia.getTotal() / maximo) : 0;
            // The floor keeps zero and very small days visible, so at density 2.0 no bar is
            // shorter than 8 px.
            barra.getLayoutParams().height = Math.max(alturaMinima, altura);
            ((TextView) columna.findViewById(R.id.txtDiaEtiqueta)).setText(dia.getEtiqueta());
            panel.addView(columna);
        }
    }

    private void pintarTopProductos(List<ProductoVendido> top) {
        LinearLayout panel = findViewById(R.id.panelTopProductos);
        panel.removeAllViews();
        // The empty message shows only when the query returned no products; rows are still cleared
        // first.
        findViewById(R.id.txtTopProductosVacio).setVisibility(top.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Rank labels are 1-based, so the first row gets 1.
        for (int i = 0; i < top.size(); i++) {
            ProductoVendido p = top.get(i);
            View fila = inflater.inflate(R.layout.item_admin_top_producto, panel, false);
            ((TextView) fila.findViewById(R.id.txtTopNumero)).setText(
                    getString(R.string.admin_reporte_num, i + 1));
            ((TextView) fila.findViewById(R.id.txtTopNombre)).setText(p.getNombre());
            ((TextView) fila.findViewById(R.id.txtTopUnidades)).setText(
                    getString(R.string.admin_reporte_unidades, p.getUnidades()));
            ((TextView) fila.findViewById(R.id.txtTopIngresos)).setText(
                    Utilidades.formatearPrecio(p.getIngresos()));
            // Both image sources of the sold product are passed to the loader.
            CargadorImagenes.cargar((ImageView) fila.findViewById(R.id.imgTopProducto),
                    p.getImagenLocal(), p.getImagenUrl());
            panel.addView(fila);
        }
    }

    private void cargarProductos() {
        // The raw text, spaces included, goes to the query; only the empty-message choice below
        // trims it.
        String filtro = etBuscarProductos.getText().toString();
        List<Producto> productos = dbHelper.buscarProductosLocales(filtro);
        productosAdapter.setProductos(productos);
        TextView vacio = findViewById(R.id.txtAdminVacio);
        vacio.setVisibility(productos.isEmpty() ? View.VISIBLE : View.GONE);
        // With a blank or spaces-only search an empty list gets the no-products message, otherwise
        // the no-matches message.
        vacio.setText(filtro.trim().isEmpty()
                ? R.string.admin_vacio : R.string.admin_productos_sin_resultados);
    }

    private void cargarUsuarios() {
        // Same pattern as cargarProductos: the raw text goes to the query, and the trimmed text
        // only picks the empty message.
        String filtro = etBuscarUsuarios.getText().toString();
        List<Usuario> usuarios = dbHelper.buscarUsuarios(filtro);
        usuariosAdapter.setUsuarios(usuarios);
        TextView vacio = findViewById(R.id.txtAdminUsuariosVacio);
        vacio.setVisibility(usuarios.isEmpty() ? View.VISIBLE : View.GONE);
        vacio.setText(filtro.trim().isEmpty()
                ? R.string.admin_usuarios_vacio : R.string.admin_usuarios_sin_resultados);
    }

    private void cargarPedidos() {
        // Orders have no search field; every sale from listarVentas is shown.
        List<Venta> ventas = dbHelper.listarVentas();
        pedidosAdapter.setVentas(ventas);
        findViewById(R.id.txtAdminPedidosVacio).setVisibility(ventas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmarEliminarProducto(Producto producto) {
        // Deletion happens only after the positive button; cancel just closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.eliminar_producto)
                .setMessage(getString(R.string.confirmar_eliminar, producto.getNombre()))
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.eliminar, (d, w) -> {
                    // 1 deleted, -1 the product is in a sale (restricted), anything else an error.
                    int resultado = dbHelper.eliminarProducto(producto.getId());
                    // Only a successful delete reloads, which refreshes the dashboard counts and
                    // the export; the other outcomes leave every panel as it was.
                    if (resultado == 1) {
                        MensajesUi.mostrar(this, R.string.producto_eliminado);
                        recargar();
                    } else if (resultado == -1) {
                        MensajesUi.mostrarLargo(this, R.string.error_eliminar_restringido);
                    } else {
                        MensajesUi.mostrarLargo(this, R.string.error_sqlite);
                    }
                })
                .show();
    }

    private void confirmarCerrarSesion() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cerrar_sesion)
                .setMessage(R.string.confirmar_cerrar_sesion)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.cerrar_sesion, (d, w) -> {
                    // Cleared before the login screen is started, so the session is gone by the
                    // time that screen runs.
                    Sesion.limpiar(this);
                    MensajesUi.mostrar(this, R.string.sesion_cerrada);
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login
                    // screen cannot return to this panel.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    /** Copia local de usuarios y productos locales, con la forma de la semilla JSON. */
    private void exportarEstado() {
        // Products are turned into maps rather than passed as Producto, so the export holds
        // exactly these keys; the local id and apiId are left out.
        List<Map<String, Object>> productos = new ArrayList<>();
        for (Producto p : dbHelper.listarProductosLocales()) {
            // LinkedHashMap keeps the keys in insertion order, so every exported product lists its
            // fields in the same order.
            Map<String, Object> fila = new LinkedHashMap<>();
            fila.put("nombre", p.getNombre());
            fila.put("descripcion", p.getDescripcion());
            fila.put("precio", p.getPrecio());
            fila.put("categoria", p.getCategoria());
            fila.put("imagenUrl", p.getImagenUrl());
            fila.put("imagenLocal", p.getImagenLocal());
            fila.put("stock", p.getStock());
            fila.put("origen", p.getOrigen());
            productos.add(fila);
        }
        // Users go as the DBHelper list, products as the maps built above.
        SemillaJson.exportarEstadoLocal(this, dbHelper.listarUsuarios(), productos);
    }

    /** Reloads a list after each change of its search text. */
    private static final class Recargar implements TextWatcher {
        /**
         * The loader to run; it reads its own EditText, so the changed text is not passed along.
         */
        private final Runnable accion;

        Recargar(Runnable accion) {
            this.accion = accion;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        /**
         * Runs after the edit is applied, so the loader sees the new text; the two earlier
         * callbacks do nothing.
         */
        @Override public void afterTextChanged(Editable s) {
            accion.run();
        }
    }
}
