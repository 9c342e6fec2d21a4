/*
 * Holds the id Gson reads from the send reply.
 */
package com.tellatro.solvex_commerce.api;

/** Respuesta del servicio de correo: el id del mensaje aceptado. */
public class ResendEmailResponse {

    private String id;
}
