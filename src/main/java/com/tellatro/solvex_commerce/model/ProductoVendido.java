/*
 * Immutable entry for the admin panel's best-seller ranking: the constructor takes every value at
 * once and the getters only read them back, so an entry never changes after it is built.
 */
package com.tellatro.solvex_commerce.model;

/** Producto con sus unidades e ingresos vendidos, para el ranking del panel. */
public class ProductoVendido {

    private final int id;
    private final String nombre;
    private final String imagenUrl;
    private final String imagenLocal;
    private final int unidades;
    private final double ingresos;

    /**
     * Both image fields are kept side by side, a remote URL and a local name, and unidades and
     * ingresos are stored exactly as given, with no check on sign or range.
     */
    public ProductoVendido(int id, String nombre, String imagenUrl, String imagenLocal,
                           int unidades, double ingresos) {
        this.id = id;
        this.nombre = nombre;
        this.imagenUrl = imagenUrl;
        this.imagenLocal = imagenLocal;
        this.unidades = unidades;
        this.ingresos = ingresos;
    }

    public String getNombre() { return nombre; }

    public String getImagenUrl() { return imagenUrl; }

    public String getImagenLocal() { return imagenLocal; }

    public int getUnidades() { return unidades; }

    public double getIngresos() { return ingresos; }
}
