/*
 * Turns the catalog DTO list into Producto objects for DBHelper to save, copying id into apiId and
 * title into nombre.
 */
package com.tellatro.solvex_commerce.api;

import com.tellatro.solvex_commerce.model.Producto;

import java.util.ArrayList;
import java.util.List;

/** Convierte los DTO de la API al modelo de dominio (origen api, sin id local). */
public final class ProductoMapper {

    private ProductoMapper() {
    }

    public static List<Producto> aDominio(List<ProductoApi> remotos) {
        List<Producto> productos = new ArrayList<>();
        // A null list yields an empty list, and null entries below are skipped, so the result is
        // never null.
        if (remotos == null) {
            return productos;
        }
        for (ProductoApi r : remotos) {
            if (r == null) {
                continue;
            }
            // The local id and stock are not set, so they keep their zero defaults.
            Producto p = new Producto();
            p.setApiId(r.getId());
            p.setNombre(r.getTitle());
            p.setDescripcion(r.getDescription());
            p.setPrecio(r.getPrice());
            p.setCategoria(r.getCategory());
            p.setImagenUrl(r.getImage());
            p.setImagenLocal("");
            p.setOrigen("api");
            productos.add(p);
        }
        return productos;
    }
}
