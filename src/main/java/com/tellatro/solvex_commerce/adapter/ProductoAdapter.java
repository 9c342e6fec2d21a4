/*
 * Lists catalogue products as tappable cards. setProductos copies the given products into the
 * adapter's list and redraws. Each bind shows the name, formatted price, image and an availability
 * label. Tapping a card passes that card's Producto to the listener, which may be null to ignore
 * taps.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.List;

public class ProductoAdapter extends RecyclerView.Adapter<ProductoAdapter.ProductoViewHolder> {

    public interface OnProductoClickListener {
        void onProductoClick(Producto producto);
    }

    private final List<Producto> productos = new ArrayList<>();
    private final OnProductoClickListener listener;

    public ProductoAdapter(OnProductoClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument leaves the list empty. The list is copied, so the caller's later edits are
     * not seen until the next call.
     */
    public void setProductos(List<Producto> nuevos) {
        productos.clear();
        if (nuevos != null) {
            productos.addAll(nuevos);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_producto, parent, false);
        return new ProductoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductoViewHolder holder, int position) {
        holder.bind(productos.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return productos.size();
    }

    static class ProductoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgProducto;
        private final TextView txtNombre;
        private final TextView txtPrecio;
        private final TextView txtDisponibilidad;

        ProductoViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProducto = itemView.findViewById(R.id.imgProducto);
            txtNombre = itemView.findViewById(R.id.txtNombreProducto);
            txtPrecio = itemView.findViewById(R.id.txtPrecioProducto);
            txtDisponibilidad = itemView.findViewById(R.id.txtDisponibilidad);
        }

        /**
         * The producto must not be null, since its getters are called without a check.
         */
        void bind(Producto producto, OnProductoClickListener listener) {
            txtNombre.setText(producto.getNombre());
            txtPrecio.setText(Utilidades.formatearPrecio(producto.getPrecio()));
            CargadorImagenes.cargar(imgProducto, producto);

            boolean disponible = Utilidades.tieneStock(producto);
            // The label has three cases, checked in order. A product whose origin is "api" and
            // whose id is zero or negative gets the API label in navy, regardless of stock.
            // Otherwise Utilidades.tieneStock picks the available or sold-out label and colour.
            // For example, an "api" product with id 0 and no stock still shows the API label.
            if ("api".equals(producto.getOrigen()) && producto.getId() <= 0) {
                txtDisponibilidad.setText(itemView.getContext().getString(R.string.origen_api_etiqueta));
                // Text and colour are both set in each branch, because a reused holder would
                // otherwise keep the previous card's colour.
                txtDisponibilidad.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.solvex_navy));
            } else if (disponible) {
                txtDisponibilidad.setText(itemView.getContext().getString(R.string.producto_disponible));
                txtDisponibilidad.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.solvex_disponible));
            } else {
                txtDisponibilidad.setText(itemView.getContext().getString(R.string.producto_agotado));
                txtDisponibilidad.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.solvex_agotado));
            }

            // The lambda captures this bind's producto, and each new bind replaces it, so a
            // recycled card reports its current product.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onProductoClick(producto);
                }
            });
        }
    }
}
