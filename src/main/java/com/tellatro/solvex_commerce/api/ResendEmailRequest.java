/*
 * Gson serializes the four fields under their own names as the JSON body; the recipient list is
 * kept as passed, not copied.
 */
package com.tellatro.solvex_commerce.api;

import java.util.List;

/** Cuerpo JSON del correo que se envía. */
public class ResendEmailRequest {

    private final String from;
    private final List<String> to;
    private final String subject;
    private final String html;

    public ResendEmailRequest(String from, List<String> to, String subject, String html) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.html = html;
    }
}
