/*
 * Shows the shopping cart lines in a RecyclerView and turns each row's plus, minus and delete
 * buttons into callbacks that carry that row's ItemCarrito. setItems replaces the adapter's own
 * list and redraws every row. Each bind fills the name, category, unit price, quantity and line
 * subtotal from the line's Producto, loads its image, and shows a stock warning when needed. The
 * adapter never changes quantities itself; the internal list changes only through setItems, so a
 * row shows a new quantity only after the listener's owner passes in new data.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.List;

public class CarritoAdapter extends RecyclerView.Adapter<CarritoAdapter.CarritoViewHolder> {

    /**
     * Each callback receives the ItemCarrito object bound to the tapped row, not a copy or a
     * position.
     */
    public interface OnCarritoAccionListener {
        void onAumentar(ItemCarrito item);
        void onReducir(ItemCarrito item);
        void onEliminar(ItemCarrito item);
    }

    private final List<ItemCarrito> items = new ArrayList<>();
    private final OnCarritoAccionListener listener;

    public CarritoAdapter(OnCarritoAccionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the elements into the internal list, so later changes to the caller's list are not
     * seen until the next call. A null argument empties the cart view.
     */
    public void setItems(List<ItemCarrito> nuevos) {
        items.clear();
        if (nuevos != null) {
            items.addAll(nuevos);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CarritoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_carrito, parent, false);
        return new CarritoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull CarritoViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CarritoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgProducto;
        private final TextView txtNombre;
        private final TextView txtCategoria;
        private final TextView txtPrecioUnitario;
        private final TextView txtCantidad;
        private final TextView txtSubtotal;
        private final TextView txtAlertaStock;
        private final ImageButton btnMenos;
        private final ImageButton btnMas;
        private final ImageButton btnEliminar;

        CarritoViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProducto = itemView.findViewById(R.id.imgCarritoProducto);
            txtNombre = itemView.findViewById(R.id.txtCarritoNombre);
            txtCategoria = itemView.findViewById(R.id.txtCarritoCategoria);
            txtPrecioUnitario = itemView.findViewById(R.id.txtCarritoPrecio);
            txtCantidad = itemView.findViewById(R.id.txtCarritoCantidad);
            txtSubtotal = itemView.findViewById(R.id.txtCarritoSubtotal);
            txtAlertaStock = itemView.findViewById(R.id.txtCarritoAlertaStock);
            btnMenos = itemView.findViewById(R.id.btnCarritoMenos);
            btnMas = itemView.findViewById(R.id.btnCarritoMas);
            btnEliminar = itemView.findViewById(R.id.btnCarritoEliminar);
        }

        void bind(ItemCarrito item, OnCarritoAccionListener listener) {
            Producto producto = item.getProducto();
            // A line without a product is shown empty and gets no button handlers; a recycled row
            // drops the texts and handlers of the line it showed before.
            if (producto == null) {
                txtNombre.setText(null);
                txtCategoria.setVisibility(View.GONE);
                txtPrecioUnitario.setText(null);
                txtCantidad.setText(null);
                txtSubtotal.setText(null);
                txtAlertaStock.setVisibility(View.GONE);
                // The cast makes the null resolve to the cargar variant that takes a Producto.
                CargadorImagenes.cargar(imgProducto, (Producto) null);
                btnMas.setOnClickListener(null);
                btnMenos.setOnClickListener(null);
                btnEliminar.setOnClickListener(null);
                return;
            }

            txtNombre.setText(producto.getNombre());
            String cat = producto.getCategoria();
            // Visibility is set in both branches because a recycled row may have had the category
            // hidden by a previous line. A category of only spaces counts as missing.
            if (cat != null && !cat.trim().isEmpty()) {
                txtCategoria.setVisibility(View.VISIBLE);
                txtCategoria.setText(cat);
            } else {
                txtCategoria.setVisibility(View.GONE);
            }
            txtPrecioUnitario.setText(Utilidades.formatearPrecio(producto.getPrecio()));
            txtCantidad.setText(String.valueOf(item.getCantidad()));
            // The subtotal comes from Utilidades.subtotalLinea with the same price and quantity
            // shown in this row, and is then formatted like the unit price.
            txtSubtotal.setText(Utilidades.formatearPrecio(
                    Utilidades.subtotalLinea(producto.getPrecio(), item.getCantidad())));
            CargadorImagenes.cargar(imgProducto, producto);

            // Example: with stock 3 and quantity 5, superaStock is true, so the warning shows the
            // error_cantidad_stock text filled with 3.
            boolean superaStock = item.getCantidad() > producto.getStock();
            // The warning is visible when the quantity exceeds the stock or the product has no
            // stock at all; otherwise it is hidden.
            txtAlertaStock.setVisibility(superaStock || producto.getStock() <= 0
                    ? View.VISIBLE : View.GONE);
            // Out of stock takes priority. With stock 0 and quantity 2 both conditions hold, but
            // only the agotado text is shown. When the warning is hidden, its old text is left in
            // place.
            if (producto.getStock() <= 0) {
                txtAlertaStock.setText(R.string.producto_agotado);
            } else if (superaStock) {
                txtAlertaStock.setText(itemView.getContext().getString(
                        R.string.error_cantidad_stock, producto.getStock()));
            }

            // Handlers are attached again on every bind, so a recycled row reports its current
            // item rather than the one it showed earlier.
            btnMas.setOnClickListener(v -> listener.onAumentar(item));
            btnMenos.setOnClickListener(v -> listener.onReducir(item));
            btnEliminar.setOnClickListener(v -> listener.onEliminar(item));
        }
    }
}
