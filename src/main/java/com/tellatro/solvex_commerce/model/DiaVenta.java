/*
 * Immutable: the three values are set once in the constructor; etiqueta labels a column in
 * pintarBarras and total sets its height.
 */
package com.tellatro.solvex_commerce.model;

/** Total vendido en un día (clave yyyy-MM-dd) para las barras del panel. */
public class DiaVenta {

    private final String etiqueta;
    private final String clave;
    private final double total;

    public DiaVenta(String etiqueta, String clave, double total) {
        this.etiqueta = etiqueta;
        this.clave = clave;
        this.total = total;
    }

    public String getEtiqueta() { return etiqueta; }

    public double getTotal() { return total; }
}
