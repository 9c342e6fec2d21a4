/*
 * Holds the name Gson reads from the full_name key of the lookup reply.
 */
package com.tellatro.solvex_commerce.api;

import com.google.gson.annotations.SerializedName;

/** Respuesta de la consulta de DNI. */
public class DniResponse {

    @SerializedName("full_name")
    private String fullName;

    public String getFullName() { return fullName; }
}
