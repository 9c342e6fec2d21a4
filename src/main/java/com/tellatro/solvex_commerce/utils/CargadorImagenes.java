/*
 * Loads a product picture into an ImageView through Glide, choosing between a bundled drawable, a
 * remote URL and a placeholder. The Producto and DetalleVenta overloads only pull out the local
 * name and the URL and pass them to the string overload, which makes the choice. A null entity
 * yields two nulls, so it ends on the placeholder. A null target is ignored at every entry point.
 */
package com.tellatro.solvex_commerce.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.DetalleVenta;
import com.tellatro.solvex_commerce.model.Producto;

public final class CargadorImagenes {

    private CargadorImagenes() {
    }

    public static void cargar(ImageView target, Producto producto) {
        if (target == null) {
            return;
        }
        String local = producto != null ? producto.getImagenLocal() : null;
        String url = producto != null ? producto.getImagenUrl() : null;
        cargar(target, local, url);
    }

    public static void cargar(ImageView target, DetalleVenta detalle) {
        if (target == null) {
            return;
        }
        String local = detalle != null ? detalle.getImagenLocal() : null;
        String url = detalle != null ? detalle.getImagenUrl() : null;
        cargar(target, local, url);
    }

    public static void cargar(ImageView target, String imagenLocal, String imagenUrl) {
        if (target == null) {
            return;
        }
        // Prioridad: recurso drawable local, luego URL remota, luego placeholder
        if (imagenLocal != null && !imagenLocal.isEmpty()) {
            // getIdentifier looks up the stored name among this app's drawables at runtime and
            // returns 0 when there is no match, so an unknown name falls through to the URL
            // instead of failing.
            int resId = target.getResources().getIdentifier(
                    imagenLocal, "drawable", target.getContext().getPackageName());
            if (resId != 0) {
                Glide.with(target.getContext())
                        .load(resId)
                        .placeholder(R.drawable.bg_product_placeholder)
                        .error(R.drawable.bg_product_placeholder)
                        .centerCrop()
                        .into(target);
                return;
            }
        }
        // The URL is trimmed for both the emptiness check and the load, so a value of only spaces
        // counts as absent.
        if (imagenUrl != null && !imagenUrl.trim().isEmpty()) {
            Glide.with(target.getContext())
                    .load(imagenUrl.trim())
                    .placeholder(R.drawable.bg_product_placeholder)
                    .error(R.drawable.bg_product_placeholder)
                    .centerCrop()
                    .into(target);
            return;
        }
        // With no usable source, the placeholder is set directly and Glide is not involved.
        target.setImageResource(R.drawable.bg_product_placeholder);
    }
}
