/*
 * Mutable sale record filled through setters: subtotal, igv and total are stored side by side as
 * given, with no arithmetic here linking them, and fecha is kept as text rather than as a date
 * type.
 */
package com.tellatro.solvex_commerce.model;

/** Venta registrada, con el nombre del cliente cuando se consulta unida a usuarios. */
public class Venta {

    private int id;
    private int idUsuario;
    private String fecha;
    private double subtotal;
    private double igv;
    private double total;
    private String estado;
    /**
     * Null until setNombreCliente is called, so any screen that shows it must expect null for
     * sales loaded without the customer's name.
     */
    private String nombreCliente;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public void setIdUsuario(int idUsuario) { this.idUsuario = idUsuario; }

    public String getFecha() { return fecha; }
    public void setFecha(String fecha) { this.fecha = fecha; }

    public double getSubtotal() { return subtotal; }
    public void setSubtotal(double subtotal) { this.subtotal = subtotal; }

    public double getIgv() { return igv; }
    public void setIgv(double igv) { this.igv = igv; }

    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }

    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }

    public String getNombreCliente() { return nombreCliente; }
    public void setNombreCliente(String nombreCliente) { this.nombreCliente = nombreCliente; }
}
