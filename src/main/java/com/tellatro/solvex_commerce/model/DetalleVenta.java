/*
 * Carries one sale line: the ids linking it to its sale and product, quantity, unit price and
 * subtotal, and the product's name, category and image fields for display. It only stores what its
 * setters receive; subtotal is never computed from quantity and price here, so whoever fills it
 * must keep them consistent.
 */
package com.tellatro.solvex_commerce.model;

/** Línea de una venta, con los datos del producto para mostrarla. */
public class DetalleVenta {

    private int id;
    private int idVenta;
    private int idProducto;
    private int cantidad;
    private double precio;
    private double subtotal;
    /**
     * Copied product fields, filled by whoever builds the line rather than looked up by this
     * class.
     */
    private String nombreProducto;
    private String categoria;
    private String imagenUrl;
    private String imagenLocal;

    public void setId(int id) { this.id = id; }

    public void setIdVenta(int idVenta) { this.idVenta = idVenta; }

    public void setIdProducto(int idProducto) { this.idProducto = idProducto; }

    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }

    public void setPrecio(double precio) { this.precio = precio; }

    public double getSubtotal() { return subtotal; }
    public void setSubtotal(double subtotal) { this.subtotal = subtotal; }

    public String getNombreProducto() { return nombreProducto; }
    public void setNombreProducto(String nombreProducto) { this.nombreProducto = nombreProducto; }

    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }

    public String getImagenUrl() { return imagenUrl; }
    public void setImagenUrl(String imagenUrl) { this.imagenUrl = imagenUrl; }

    public String getImagenLocal() { return imagenLocal; }
    public void setImagenLocal(String imagenLocal) { this.imagenLocal = imagenLocal; }
}
