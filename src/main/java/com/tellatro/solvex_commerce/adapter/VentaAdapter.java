/*
 * Feeds sale rows to a RecyclerView for both the history and the admin panel. setVentas replaces
 * the adapter's own list, onCreateViewHolder inflates item_venta, the holder caches its five text
 * views, and bind fills them for each position. The mode flag and click listener are fixed at
 * construction and handed to every bind, and a row tap reports its current sale back through the
 * listener.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.util.ArrayList;
import java.util.List;

/**
 * Sales list of the history and the admin panel. In admin mode each row also shows the client.
 */
public class VentaAdapter extends RecyclerView.Adapter<VentaAdapter.VentaViewHolder> {

    public interface OnVentaClickListener {
        void onVentaClick(Venta venta);
    }

    /**
     * Owned by the adapter; callers' lists are copied in, never kept.
     */
    private final List<Venta> ventas = new ArrayList<>();
    private final boolean modoAdmin;
    private final OnVentaClickListener listener;

    public VentaAdapter(boolean modoAdmin, OnVentaClickListener listener) {
        this.modoAdmin = modoAdmin;
        this.listener = listener;
    }

    /**
     * Copies the contents of the given list; null leaves the list empty. Every row is redrawn.
     */
    public void setVentas(List<Venta> nuevas) {
        ventas.clear();
        if (nuevas != null) {
            ventas.addAll(nuevas);
        }
        // Redraws every row because the replacement is not diffed against the old contents.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VentaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_venta, parent, false);
        return new VentaViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull VentaViewHolder holder, int position) {
        // The holder receives the mode and listener with each sale rather than storing them.
        holder.bind(ventas.get(position), modoAdmin, listener);
    }

    @Override
    public int getItemCount() {
        return ventas.size();
    }

    static class VentaViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtId;
        private final TextView txtFecha;
        private final TextView txtTotal;
        private final TextView txtEstado;
        private final TextView txtCliente;

        VentaViewHolder(@NonNull View itemView) {
            super(itemView);
            txtId = itemView.findViewById(R.id.txtVentaId);
            txtFecha = itemView.findViewById(R.id.txtVentaFecha);
            txtTotal = itemView.findViewById(R.id.txtVentaTotal);
            txtEstado = itemView.findViewById(R.id.txtVentaEstado);
            txtCliente = itemView.findViewById(R.id.txtVentaCliente);
        }

        /**
         * Sets every view on each call, since a recycled holder still shows the previous sale's
         * values.
         */
        void bind(Venta venta, boolean modoAdmin, OnVentaClickListener listener) {
            txtId.setText(itemView.getContext().getString(R.string.venta_id, venta.getId()));
            txtFecha.setText(Utilidades.formatearFecha(venta.getFecha()));
            txtTotal.setText(Utilidades.formatearPrecio(venta.getTotal()));
            txtEstado.setText(venta.getEstado());
            // The client line is only for admins; visibility is set both ways for recycled rows.
            if (modoAdmin && venta.getNombreCliente() != null) {
                txtCliente.setVisibility(View.VISIBLE);
                txtCliente.setText(itemView.getContext().getString(
                        R.string.pedido_cliente, venta.getNombreCliente()));
            } else {
                txtCliente.setVisibility(View.GONE);
            }
            // A new click listener per bind captures the sale now shown, so a recycled row never
            // reports an earlier sale; a null listener makes taps do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onVentaClick(venta);
                }
            });
        }
    }
}
