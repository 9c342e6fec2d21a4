/*
 * Shows products in an admin list with edit and delete actions. setProductos replaces the
 * adapter's copy of the list and redraws. Each bind fills the name, a summary line of price and
 * stock, and the image, then wires the actions to the bound product. Edit fires from the edit
 * button or from a tap anywhere on the row; delete fires only from its own button.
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

import com.google.android.material.button.MaterialButton;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.List;

public class ProductoAdminAdapter extends RecyclerView.Adapter<ProductoAdminAdapter.AdminViewHolder> {

    /**
     * Both callbacks receive the Producto bound to the tapped row. The adapter neither removes nor
     * changes it, so the list updates only through another setProductos call.
     */
    public interface OnAdminAccionListener {
        void onEditar(Producto producto);
        void onEliminar(Producto producto);
    }

    private final List<Producto> productos = new ArrayList<>();
    private final OnAdminAccionListener listener;

    public ProductoAdminAdapter(OnAdminAccionListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument leaves the list empty. Later edits to the caller's list are not seen until
     * the next call.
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
    public AdminViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_producto_admin, parent, false);
        return new AdminViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull AdminViewHolder holder, int position) {
        holder.bind(productos.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return productos.size();
    }

    static class AdminViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgProducto;
        private final TextView txtNombre;
        private final TextView txtMeta;
        private final MaterialButton btnEditar;
        private final ImageButton btnEliminar;

        AdminViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProducto = itemView.findViewById(R.id.imgAdminProducto);
            txtNombre = itemView.findViewById(R.id.txtAdminNombre);
            txtMeta = itemView.findViewById(R.id.txtAdminMeta);
            btnEditar = itemView.findViewById(R.id.btnEditarProducto);
            btnEliminar = itemView.findViewById(R.id.btnEliminarProducto);
        }

        void bind(Producto producto, OnAdminAccionListener listener) {
            txtNombre.setText(producto.getNombre());
            // admin_producto_meta is filled with the already formatted price string first and the
            // integer stock second, so the resource's placeholders must keep that order and those
            // types.
            txtMeta.setText(itemView.getContext().getString(
                    R.string.admin_producto_meta,
                    Utilidades.formatearPrecio(producto.getPrecio()),
                    producto.getStock()));
            CargadorImagenes.cargar(imgProducto, producto);

            // One listener instance serves both the button and the whole row, so the two paths
            // behave the same and both skip the call when the listener is null.
            View.OnClickListener editar = v -> {
                if (listener != null) {
                    listener.onEditar(producto);
                }
            };
            btnEditar.setOnClickListener(editar);
            itemView.setOnClickListener(editar);

            btnEliminar.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEliminar(producto);
                }
            });
        }
    }
}
