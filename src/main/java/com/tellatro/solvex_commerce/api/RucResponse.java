/*
 * Gson fills razonSocial from razon_social and the address fields from keys that match their
 * names; getDireccionCompleta joins the address parts.
 */
package com.tellatro.solvex_commerce.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Respuesta de la consulta de RUC. */
public class RucResponse {

    @SerializedName("razon_social")
    private String razonSocial;
    private String direccion;
    private String distrito;
    private String provincia;
    private String departamento;

    public String getRazonSocial() { return razonSocial; }

    /** Dirección con distrito, provincia y departamento; omite las partes vacías. */
    public String getDireccionCompleta() {
        List<String> partes = new ArrayList<>();
        for (String parte : new String[]{direccion, distrito, provincia, departamento}) {
            // A part is kept only if it is non-null, not blank and not a lone dash: direccion " A
            // ", distrito "-", an empty provincia and departamento "B" give "A, B", and all parts
            // missing give an empty string.
            if (parte != null && !parte.trim().isEmpty() && !"-".equals(parte.trim())) {
                partes.add(parte.trim());
            }
        }
        return String.join(", ", partes);
    }
}
