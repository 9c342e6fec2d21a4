/*
 * Holds one catalog product, whether it was created locally or mapped from the API. ProductoMapper
 * fills it for API products, with origen api and an apiId. AdminMainActivity exports every field
 * except id and apiId.
 */
package com.tellatro.solvex_commerce.model;

import java.io.Serializable;

/** Producto del catálogo (local o traído de la API). Viaja en el Intent del detalle. */
public class Producto implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable while the class stays compatible,
     * instead of relying on a computed one.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String nombre;
    private String descripcion;
    private double precio;
    private String categoria;
    private String imagenUrl;
    private String imagenLocal;
    private int stock;
    private String origen;
    /**
     * A nullable wrapper, so a product without a catalog id can hold null rather than 0.
     */
    private Integer apiId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public double getPrecio() { return precio; }
    public void setPrecio(double precio) { this.precio = precio; }

    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }

    public String getImagenUrl() { return imagenUrl; }
    public void setImagenUrl(String imagenUrl) { this.imagenUrl = imagenUrl; }

    public String getImagenLocal() { return imagenLocal; }
    public void setImagenLocal(String imagenLocal) { this.imagenLocal = imagenLocal; }

    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }

    public String getOrigen() { return origen; }
    public void setOrigen(String origen) { this.origen = origen; }

    public Integer getApiId() { return apiId; }
    public void setApiId(Integer apiId) { this.apiId = apiId; }
}
