/*
 * Declares the catalog call: a GET on products returning a list of ProductoApi.
 */
package com.tellatro.solvex_commerce.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/** Servicio REST del catálogo de productos. */
public interface ApiService {

    @GET("products")
    Call<List<ProductoApi>> obtenerProductos();
}
