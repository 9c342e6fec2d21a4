/*
 * Target type for Gson when it parses the seed JSON: the top-level usuarios and productos arrays
 * map onto the two lists, and each element is filled into SemillaUsuario or SemillaProducto by
 * matching key names to field names.
 */
package com.tellatro.solvex_commerce.model;

import java.util.ArrayList;
import java.util.List;

/** Forma del JSON de semilla (assets/seed/solvex_seed.json) que lee Gson. */
public class SemillaDatos {

    /**
     * Starting as empty lists means a seed file that leaves out either key still yields an empty
     * list rather than null, because Gson builds this class through its default constructor and
     * only overwrites fields present in the JSON.
     */
    private List<SemillaUsuario> usuarios = new ArrayList<>();
    private List<SemillaProducto> productos = new ArrayList<>();

    public List<SemillaUsuario> getUsuarios() { return usuarios; }

    public List<SemillaProducto> getProductos() { return productos; }

    public static class SemillaUsuario {
        private String nombre;
        private String usuario;
        private String password;
        private String rol;
        private String email;

        public String getNombre() { return nombre; }
        public String getUsuario() { return usuario; }
        public String getPassword() { return password; }
        public String getRol() { return rol; }
        public String getEmail() { return email; }
    }

    public static class SemillaProducto {
        private String nombre;
        private String descripcion;
        /**
         * A product with no precio or stock key keeps Java's default of 0 for these primitive
         * fields.
         */
        private double precio;
        private String categoria;
        private String imagenUrl;
        private String imagenLocal;
        private int stock;
        private String origen;

        public String getNombre() { return nombre; }
        public String getDescripcion() { return descripcion; }
        public double getPrecio() { return precio; }
        public String getCategoria() { return categoria; }
        public String getImagenUrl() { return imagenUrl; }
        public String getImagenLocal() { return imagenLocal; }
        public int getStock() { return stock; }
        public String getOrigen() { return origen; }
    }
}
