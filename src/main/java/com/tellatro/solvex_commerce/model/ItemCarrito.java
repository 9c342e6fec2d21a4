/*
 * Holds one cart line by user and product id, with its quantity and subtotal; the subtotal is
 * stored as given, not derived from the quantity.
 */
package com.tellatro.solvex_commerce.model;

/** Línea del carrito de un usuario, con el producto unido cuando se lista. */
public class ItemCarrito {

    private int id;
    private int idUsuario;
    private int idProducto;
    private int cantidad;
    private double subtotal;
    /**
     * Stays null unless a caller sets it, while getIdProducto is available either way.
     */
    private Producto producto;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public void setIdUsuario(int idUsuario) { this.idUsuario = idUsuario; }

    public int getIdProducto() { return idProducto; }
    public void setIdProducto(int idProducto) { this.idProducto = idProducto; }

    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }

    public void setSubtotal(double subtotal) { this.subtotal = subtotal; }

    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
}
