/*
 * Renders a read-only order summary with one row per cart line, showing the name, quantity, unit
 * price and line subtotal. setItems copies the lines into the adapter's own list and redraws.
 * Nothing in a row is clickable, and the adapter takes no listener.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.List;

public class ResumenPedidoAdapter extends RecyclerView.Adapter<ResumenPedidoAdapter.ResumenViewHolder> {

    private final List<ItemCarrito> items = new ArrayList<>();

    /**
     * A null argument shows an empty summary. The caller's list is copied, so later edits to it
     * appear only after the next call.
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
    public ResumenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_resumen_linea, parent, false);
        return new ResumenViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ResumenViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ResumenViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtNombre;
        private final TextView txtCantidad;
        private final TextView txtPrecioUnit;
        private final TextView txtSubtotal;

        ResumenViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txtResumenNombre);
            txtCantidad = itemView.findViewById(R.id.txtResumenCantidad);
            txtPrecioUnit = itemView.findViewById(R.id.txtResumenPrecioUnit);
            txtSubtotal = itemView.findViewById(R.id.txtResumenLineaSubtotal);
        }

        void bind(ItemCarrito item) {
            Producto producto = item.getProducto();
            // A line without a product still shows its quantity, with an empty name and a unit
            // price of 0. That 0 is also passed to subtotalLinea, so the row stays in the list
            // instead of being skipped.
            String nombre = producto == null ? "" : producto.getNombre();
            double precio = producto == null ? 0 : producto.getPrecio();

            txtNombre.setText(nombre);
            txtCantidad.setText(String.valueOf(item.getCantidad()));
            txtPrecioUnit.setText(Utilidades.formatearPrecio(precio));
            // The subtotal comes from Utilidades.subtotalLinea with the same price and quantity
            // shown beside it, and is then formatted like the unit price.
            txtSubtotal.setText(Utilidades.formatearPrecio(
                    Utilidades.subtotalLinea(precio, item.getCantidad())));
        }
    }
}
