/*
 * Loads a product either from a serialized Intent extra when it comes from the API or from SQLite
 * by id, then shows its data and lets the user pick a quantity between 1 and the stock before
 * adding it to the cart. onCreate calls cargarProducto, then mostrarProducto, which binds the view
 * fields and decides whether buying is possible, then configurarCantidad, which wires the buttons
 * only in that case. The field cantidad is shared state read by actualizarCantidadUi and
 * agregarAlCarrito. Stock is checked in the quantity buttons and again through the return code of
 * DBHelper.agregarAlCarrito.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

/**
 * Ficha del producto: cantidad (+/−), validación contra stock y acceso al carrito.
 * Los productos de la API sin id local no pueden agregarse al carrito.
 */
public class DetalleProductoActivity extends AppCompatActivity {

    private DBHelper dbHelper;
    /**
     * Null until cargarProducto runs; every later method assumes it is set, because onCreate
     * returns early otherwise.
     */
    private Producto producto;

    /**
     * These view fields are assigned in mostrarProducto, so it must run before configurarCantidad,
     * cambiarCantidad or actualizarCantidadUi.
     */
    private TextView txtCantidad;
    private TextView txtSubtotalCantidad;
    private LinearLayout panelCantidad;
    private MaterialButton btnAgregar;
    /**
     * Kept within 1..stock by cambiarCantidad and reset to 1 when the product is shown with stock.
     */
    private int cantidad = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_detalle_producto);

        dbHelper = new DBHelper(this);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarDetalle),
                findViewById(R.id.barraAccionesDetalle));

        MaterialToolbar toolbar = findViewById(R.id.toolbarDetalle);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Returns true only for the cart item, so other menu items fall through to default
        // handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_carrito) {
                startActivity(new Intent(this, CarritoActivity.class));
                return true;
            }
            return false;
        });

        // Null results from a missing serialized extra or from no row for the id, where a missing
        // id extra defaults to -1.
        producto = cargarProducto();
        if (producto == null) {
            MensajesUi.mostrarYCerrar(this, R.string.producto_no_encontrado);
            return;
        }

        mostrarProducto();
        configurarCantidad();
    }

    /** API: el producto viaja como Serializable; SQLite: solo el id en el Intent. */
    private Producto cargarProducto() {
        String origen = getIntent().getStringExtra("extra_origen");
        if ("api".equals(origen)) {
            // From API 33 the typed overload is used; older versions use the untyped call with a
            // cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return getIntent().getSerializableExtra(
                        "extra_producto", Producto.class);
            }
            return (Producto) getIntent().getSerializableExtra("extra_producto");
        }
        int productoId = getIntent().getIntExtra("extra_producto_id", -1);
        return dbHelper.obtenerProductoPorId(productoId);
    }

    private void mostrarProducto() {
        ImageView imgProducto = findViewById(R.id.imgDetalleProducto);
        TextView txtNombre    = findViewById(R.id.txtDetalleNombre);
        TextView txtCategoria = findViewById(R.id.txtDetalleCategoria);
        TextView txtPrecio    = findViewById(R.id.txtDetallePrecio);
        TextView txtDisponibilidad = findViewById(R.id.txtDetalleDisponibilidad);
        TextView txtDescripcion    = findViewById(R.id.txtDetalleDescripcion);
        panelCantidad        = findViewById(R.id.panelCantidad);
        txtCantidad          = findViewById(R.id.txtCantidad);
        txtSubtotalCantidad  = findViewById(R.id.txtSubtotalCantidad);
        btnAgregar           = findViewById(R.id.btnAgregarCarrito);

        MaterialButton btnIrCarrito = findViewById(R.id.btnIrCarrito);
        btnIrCarrito.setOnClickListener(v -> startActivity(new Intent(this, CarritoActivity.class)));

        // Loaded before the branches so the image appears whether or not the product can be
        // bought.
        CargadorImagenes.cargar(imgProducto, producto);

        txtNombre.setText(producto.getNombre());
        txtCategoria.setText(producto.getCategoria());
        txtPrecio.setText(Utilidades.formatearPrecio(producto.getPrecio()));
        txtDescripcion.setText(producto.getDescripcion());

        // Producto de la API sin id local: no puede guardarse en carrito.
        if ("api".equals(producto.getOrigen())
                && producto.getId() <= 0) {
            txtDisponibilidad.setText(R.string.detalle_origen_api);
            txtDisponibilidad.setTextColor(
                    ContextCompat.getColor(this, R.color.solvex_navy));
            // Hides the quantity controls and disables the button; configurarCantidad tests the
            // same condition, so no click listener is attached either.
            panelCantidad.setVisibility(View.GONE);
            txtSubtotalCantidad.setVisibility(View.GONE);
            btnAgregar.setEnabled(false);
            btnAgregar.setText(R.string.carrito_solo_local);
            return;
        }

        if (Utilidades.tieneStock(producto)) {
            txtDisponibilidad.setText(getString(R.string.producto_stock, producto.getStock()));
            txtDisponibilidad.setTextColor(
                    ContextCompat.getColor(this, R.color.solvex_disponible));
            // Starts at one unit and shows the subtotal for that single unit.
            cantidad = 1;
            actualizarCantidadUi();
            // configurarCantidad asigna la acción de btnAgregar
        } else {
            txtDisponibilidad.setText(R.string.producto_agotado);
            txtDisponibilidad.setTextColor(
                    ContextCompat.getColor(this, R.color.solvex_agotado));
            panelCantidad.setVisibility(View.GONE);
            txtSubtotalCantidad.setVisibility(View.GONE);
            btnAgregar.setEnabled(false);
            btnAgregar.setText(R.string.producto_agotado);
        }
    }

    private void configurarCantidad() {
        // Repeats the two conditions from mostrarProducto, so the buttons get listeners only for
        // an in-stock product that has a local id, and btnAgregar otherwise stays disabled with no
        // action.
        if (!Utilidades.tieneStock(producto)
                || ("api".equals(producto.getOrigen())
                && producto.getId() <= 0)) {
            return;
        }

        ImageButton btnMenos = findViewById(R.id.btnMenos);
        ImageButton btnMas   = findViewById(R.id.btnMas);

        btnMenos.setOnClickListener(v -> cambiarCantidad(-1));
        btnMas.setOnClickListener(v -> cambiarCantidad(1));
        btnAgregar.setOnClickListener(v -> agregarAlCarrito());
    }

    private void cambiarCantidad(int delta) {
        int nueva = cantidad + delta;
        // Going below 1 clamps to 1 instead of showing an error.
        if (nueva < 1) {
            cantidad = 1;
            actualizarCantidadUi();
            return;
        }
        // Evita pedir más unidades de las que hay en inventario.
        if (nueva > producto.getStock()) {
            // Example: with stock 3 and quantity 3, pressing + gives 4, the message is shown and
            // the quantity stays at 3.
            MensajesUi.mostrar(this, getString(R.string.error_cantidad_stock, producto.getStock()));
            return;
        }
        cantidad = nueva;
        actualizarCantidadUi();
    }

    private void actualizarCantidadUi() {
        txtCantidad.setText(String.valueOf(cantidad));
        // The subtotal is recomputed from the unit price and the current quantity on every change.
        txtSubtotalCantidad.setText(Utilidades.formatearPrecio(
                Utilidades.subtotalLinea(producto.getPrecio(), cantidad)));
    }

    /** Agrega la cantidad elegida al carrito del usuario. */
    private void agregarAlCarrito() {
        // A negative id gets the admin-cannot-buy message and zero gets the client-cart message,
        // so only a positive id reaches the database.
        int idUsuario = Sesion.resolverIdCliente(this, dbHelper);
        if (idUsuario < 0) {
            MensajesUi.mostrarLargo(this, R.string.error_admin_no_compra);
            return;
        }
        if (idUsuario == 0) {
            MensajesUi.mostrarLargo(this, R.string.error_cliente_carrito);
            return;
        }

        // Each return code picks a message: 1 confirms the add, 0 closes the screen as not found,
        // -1 reports out of stock, -2 reports too many units, and any other value shows the SQLite
        // error.
        int resultado = dbHelper.agregarAlCarrito(idUsuario, producto.getId(), cantidad);
        if (resultado == 1) {
            // The snackbar offers a shortcut to the cart while the screen stays open.
            MensajesUi.snackbarConAccion(
                    findViewById(R.id.detalleRoot),
                    getString(R.string.producto_agregado_carrito, cantidad),
                    R.string.ver_carrito,
                    v -> startActivity(new Intent(this, CarritoActivity.class)));
        } else if (resultado == 0) {
            MensajesUi.mostrarYCerrar(this, R.string.producto_no_encontrado);
        } else if (resultado == -1) {
            MensajesUi.mostrar(this, R.string.producto_agotado);
        } else if (resultado == -2) {
            // The message uses the stock of the product loaded on this screen.
            MensajesUi.mostrar(this,
                    getString(R.string.error_cantidad_stock, producto.getStock()));
        } else {
            MensajesUi.mostrarLargo(this, R.string.error_sqlite);
        }
    }
}
