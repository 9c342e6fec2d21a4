/*
 * Gson fills these fields by matching JSON keys to field names; id is an Integer, so an absent id
 * stays null while an absent price reads as 0.
 */
package com.tellatro.solvex_commerce.api;

/** Producto tal como lo entrega la API del catálogo. */
public class ProductoApi {

    private Integer id;
    private String title;
    private double price;
    private String description;
    private String category;
    private String image;

    public Integer getId() { return id; }
    public String getTitle() { return title; }
    public double getPrice() { return price; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public String getImage() { return image; }
}
