/*
 * Mutable account holder filled through setters, one field per value; rol is plain text that the
 * tests compare against values such as "administrador" and "cliente".
 */
package com.tellatro.solvex_commerce.model;

/** Cuenta de la app: cliente o administrador. */
public class Usuario {

    /**
     * Stays 0 until setId is called, so a freshly built object carries no id of its own.
     */
    private int id;
    private String nombre;
    private String usuario;
    private String password;
    private String rol;
    private String email;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getUsuario() { return usuario; }
    public void setUsuario(String usuario) { this.usuario = usuario; }

    public void setPassword(String password) { this.password = password; }

    public String getRol() { return rol; }
    public void setRol(String rol) { this.rol = rol; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
