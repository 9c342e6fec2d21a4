/*
 * Shows one stored sale with four parts: a header with a generated order code, the totals, one
 * inflated row per sale line, and a four-step status timeline. onCreate decides whether the viewer
 * acts as admin, builds the user filter, loads the sale through DBHelper and then calls the four
 * pintar methods in turn. Each pintar method reads only the Venta or its detail list. A viewer who
 * is not an admin can open only a sale returned for their own client id.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.DetalleVenta;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.List;
import java.util.Locale;

/**
 * Muestra el resumen de un pedido con imagen de cada producto y línea de tiempo.
 * Las imágenes se cargan con {@link CargadorImagenes}.
 */
public class DetallePedidoActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used again to load the sale lines after the sale itself.
     */
    private DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_detalle_pedido);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarDetallePedido),
                findViewById(R.id.btnVolverPedido));

        dbHelper = new DBHelper(this);

        long idVenta = getIntent().getLongExtra("extra_venta_id", 0);
        // Admin mode needs both the Intent flag and an admin session, so the extra alone cannot
        // widen the lookup to other users' sales.
        boolean modoAdmin = getIntent().getBooleanExtra("extra_historial_admin", false)
                && Sesion.esAdministrador(this);

        // Null means no user filter; it stays null only in admin mode.
        Integer filtroUsuario = null;
        if (!modoAdmin) {
            int idCliente = Sesion.resolverIdCliente(this, dbHelper);
            // A zero or negative client id means no client was resolved, so the screen closes
            // before any sale query runs.
            if (idCliente <= 0) {
                MensajesUi.mostrarYCerrar(this, R.string.error_cliente_carrito);
                return;
            }
            filtroUsuario = idCliente;
        }

        // A missing extra gives id 0; that case, like a sale outside the user filter, returns null
        // and closes the screen.
        Venta venta = dbHelper.obtenerVentaPorId(idVenta, filtroUsuario);
        if (venta == null) {
            MensajesUi.mostrarYCerrar(this, R.string.error_detalle_venta);
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarDetallePedido);
        // The navigation icon and the bottom button both go through the dispatcher, so any
        // registered back callback still applies.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        findViewById(R.id.btnVolverPedido)
                .setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        pintarCabecera(venta, modoAdmin);
        pintarTotales(venta);
        pintarProductos(dbHelper.listarDetallesDeVenta(venta.getId()));
        pintarTimeline(venta);
    }

    private void pintarCabecera(Venta venta, boolean modoAdmin) {
        // The same code is shown twice, once as the barcode text and once as the transaction
        // number.
        String codigo = codigoPedido(venta.getId());
        TextView txtCodigo = findViewById(R.id.txtPedidoCodigoBarras);
        TextView txtFecha = findViewById(R.id.txtPedidoFecha);
        TextView txtTransaccion = findViewById(R.id.txtPedidoTransaccion);
        TextView txtCliente = findViewById(R.id.txtPedidoCliente);

        txtCodigo.setText(codigo);
        txtFecha.setText(Utilidades.formatearFecha(venta.getFecha()));
        txtTransaccion.setText(codigo);

        // The client name is shown only to admins and only when non-empty; otherwise it is set to
        // GONE so it takes no space.
        if (modoAdmin && venta.getNombreCliente() != null && !venta.getNombreCliente().isEmpty()) {
            txtCliente.setVisibility(View.VISIBLE);
            txtCliente.setText(getString(R.string.pedido_cliente, venta.getNombreCliente()));
        } else {
            txtCliente.setVisibility(View.GONE);
        }
    }

    private void pintarTotales(Venta venta) {
        TextView txtSubtotal = findViewById(R.id.txtPedidoSubtotal);
        TextView txtIgv = findViewById(R.id.txtPedidoIgv);
        TextView txtTotal = findViewById(R.id.txtPedidoTotal);

        txtSubtotal.setText(Utilidades.formatearPrecio(venta.getSubtotal()));
        txtIgv.setText(Utilidades.formatearPrecio(venta.getIgv()));
        txtTotal.setText(Utilidades.formatearPrecio(venta.getTotal()));
    }

    private void pintarProductos(List<DetalleVenta> detalles) {
        LinearLayout panel = findViewById(R.id.panelPedidoProductos);
        TextView sinLineas = findViewById(R.id.txtPedidoSinLineas);
        // Clears earlier rows so a repeated call does not duplicate the lines.
        panel.removeAllViews();

        // A null or empty list shows the empty-state text and leaves the panel empty.
        if (detalles == null || detalles.isEmpty()) {
            sinLineas.setVisibility(View.VISIBLE);
            return;
        }

        sinLineas.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (DetalleVenta detalle : detalles) {
            // The panel is passed as parent so the row gets its layout params, but attachToRoot is
            // false because the row is added explicitly once it is filled.
            View fila = inflater.inflate(R.layout.item_pedido_producto, panel, false);
            ImageView img = fila.findViewById(R.id.imgPedidoProducto);
            TextView nombre = fila.findViewById(R.id.txtPedidoProductoNombre);
            TextView meta = fila.findViewById(R.id.txtPedidoProductoMeta);
            TextView precio = fila.findViewById(R.id.txtPedidoProductoPrecio);

            nombre.setText(detalle.getNombreProducto() == null ? "" : detalle.getNombreProducto());

            String categoria = detalle.getCategoria();
            // A whitespace-only category counts as missing; for example, a category of "  " falls
            // through to the quantity-only text.
            if (categoria != null && !categoria.trim().isEmpty()) {
                meta.setText(getString(R.string.detalle_pedido_meta,
                        categoria, detalle.getCantidad()));
            } else {
                meta.setText(getString(R.string.detalle_pedido_cant, detalle.getCantidad()));
            }
            // Shows the line subtotal, not the unit price.
            precio.setText(Utilidades.formatearPrecio(detalle.getSubtotal()));

            // Miniatura del producto.
            CargadorImagenes.cargar(img, detalle);
            panel.addView(fila);
        }
    }

    /**
     * Registrado, Proceso and Completado show the sale date, Pagado shows the stored status
     * instead, and only the last step hides its connector line.
     */
    private void pintarTimeline(Venta venta) {
        String fecha = Utilidades.formatearFecha(venta.getFecha());

        configurarPaso(findViewById(R.id.pasoRegistrado),
                R.string.detalle_pedido_paso_registrado, fecha, true);
        configurarPaso(findViewById(R.id.pasoProceso),
                R.string.detalle_pedido_paso_proceso, fecha, true);
        configurarPaso(findViewById(R.id.pasoPagado),
                R.string.detalle_pedido_paso_pagado,
                getString(R.string.pedido_estado_simulado, venta.getEstado()), true);
        configurarPaso(findViewById(R.id.pasoCompletado),
                R.string.detalle_pedido_paso_completado, fecha, false);
    }

    private void configurarPaso(View raiz, int tituloRes, String fecha, boolean mostrarLinea) {
        TextView titulo = raiz.findViewById(R.id.txtPasoTitulo);
        TextView txtFecha = raiz.findViewById(R.id.txtPasoFecha);
        View linea = raiz.findViewById(R.id.lineaPaso);

        titulo.setText(tituloRes);
        txtFecha.setText(fecha);
        // INVISIBLE rather than GONE keeps the line's space, so every step stays aligned.
        linea.setVisibility(mostrarLinea ? View.VISIBLE : View.INVISIBLE);
    }

    private static String codigoPedido(int id) {
        // Zero-padded to eight digits, so id 42 gives "SVX-00000042", while an id with more digits
        // prints in full; Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "SVX-%08d", id);
    }
}
