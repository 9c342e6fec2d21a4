/*
 * Shared compile-time constants: the SQLite file name and version, table and column names,
 * SharedPreferences keys, Intent extra keys, role, payment and document codes, service base URLs,
 * and numeric settings for OTP, tax and timing. Being static final strings and primitives, they
 * are inlined wherever they are used. The writer and the reader of a table, preference or extra
 * must therefore use the same constant, or their literals will no longer match.
 */
package com.tellatro.solvex_commerce.utils;

public final class Constantes {

    private Constantes() {
    }

    public static final String DB_NOMBRE = "solvex_commerce.db";
    public static final int DB_VERSION = 5;

    public static final String TABLA_USUARIOS = "usuarios";
    public static final String TABLA_PRODUCTOS = "productos";
    public static final String TABLA_CARRITO = "carrito";
    public static final String TABLA_VENTAS = "ventas";
    public static final String TABLA_DETALLE_VENTA = "detalle_venta";
    public static final String TABLA_OTP = "otp_codigos";

    /**
     * Column names are not prefixed per table, so one constant such as COL_ID or COL_NOMBRE serves
     * every table that has a column with that name.
     */
    public static final String COL_ID = "id";
    public static final String COL_USUARIO = "usuario";
    public static final String COL_ROL = "rol";
    public static final String COL_NOMBRE = "nombre";
    public static final String COL_EMAIL = "email";
    public static final String COL_PASSWORD = "password";

    public static final String COL_API_ID = "api_id";
    public static final String COL_DESCRIPCION = "descripcion";
    public static final String COL_PRECIO = "precio";
    public static final String COL_STOCK = "stock";
    public static final String COL_CATEGORIA = "categoria";
    public static final String COL_IMAGEN_URL = "imagen_url";
    public static final String COL_IMAGEN_LOCAL = "imagen_local";
    public static final String COL_ORIGEN = "origen";
    public static final String COL_TIPO = "tipo";
    public static final String COL_EXPIRA_MS = "expira_ms";

    public static final String COL_ID_USUARIO = "id_usuario";
    public static final String COL_ID_PRODUCTO = "id_producto";
    public static final String COL_CANTIDAD = "cantidad";
    public static final String COL_ID_VENTA = "id_venta";
    public static final String COL_SUBTOTAL = "subtotal";

    public static final String COL_FECHA = "fecha";
    public static final String COL_TOTAL = "total";
    public static final String COL_IGV = "igv";
    public static final String COL_ESTADO = "estado";
    public static final String COL_CODIGO = "codigo";

    /**
     * Preference file name followed by the keys for the signed-in session. PREF_USUARIO and
     * PREF_ROL have the same text as COL_USUARIO and COL_ROL, but they live in a different store,
     * so the overlap does not collide.
     */
    public static final String PREFS_SESION = "solvex_sesion";
    public static final String PREF_USUARIO_ID = "usuario_id";
    public static final String PREF_USUARIO = "usuario";
    public static final String PREF_ROL = "rol";
    public static final String PREF_NOMBRE = "nombre";
    public static final String PREF_BIENVENIDA_VISTA = "bienvenida_vista";

    public static final String ROL_ADMINISTRADOR = "administrador";
    public static final String ROL_CLIENTE = "cliente";
    /**
     * USUARIO_CLIENTE_DEMO has the same text as ROL_CLIENTE; one is a user name and the other a
     * role value, so code comparing against one must not use the other.
     */
    public static final String USUARIO_CLIENTE_DEMO = "cliente";
    public static final String USUARIO_ADMIN_KEVIN = "adminprincipal";
    public static final String EMAIL_CLIENTE_DEMO = "cliente@solvex.demo";
    public static final String EMAIL_ADMIN_DEMO = "admin@solvex.demo";
    public static final String EMAIL_ADMIN_KEVIN = "admin.principal@solvex.example";
    public static final String NOMBRE_ADMIN_KEVIN = "Ana Torres Ruiz";
    public static final String PASS_ADMIN_KEVIN = "CHANGE_ME_ADMIN_PASSWORD";

    /**
     * ORIGEN_LOCAL and ORIGEN_API are the two values paired with COL_ORIGEN.
     */
    public static final String ORIGEN_LOCAL = "local";
    public static final String ORIGEN_API = "api";
    public static final String CATEGORIA_TODAS = "Todas";
    public static final int STOCK_API_DEFECTO = 12;

    /**
     * Sender and receiver of an Intent must use the same key constant, because a mismatched key
     * just returns the extra's default value.
     */
    public static final String EXTRA_USUARIO_ID = "extra_usuario_id";
    public static final String EXTRA_HISTORIAL_ADMIN = "extra_historial_admin";
    public static final String EXTRA_PRODUCTO_ID = "extra_producto_id";
    public static final String EXTRA_VENTA_ID = "extra_venta_id";
    public static final String EXTRA_REG_USUARIO = "extra_reg_usuario";
    public static final String EXTRA_REG_NOMBRE = "extra_reg_nombre";
    public static final String EXTRA_REG_EMAIL = "extra_reg_email";
    public static final String EXTRA_REG_PASSWORD = "extra_reg_password";
    public static final String EXTRA_ORIGEN = "extra_origen";
    public static final String EXTRA_PRODUCTO = "extra_producto";
    public static final String EXTRA_MODO_FORM = "extra_modo_form";
    /**
     * MODO_CREAR and MODO_EDITAR are the values carried under EXTRA_MODO_FORM.
     */
    public static final String MODO_CREAR = "crear";
    public static final String MODO_EDITAR = "editar";

    public static final String ESTADO_PAGADA = "PAGADA";

    public static final String API_BASE_URL = "https://fakestoreapi.com/";

    public static final String RESEND_BASE_URL = "https://api.resend.com/";

    public static final String EXTRA_METODO_PAGO = "extra_metodo_pago";
    public static final String EXTRA_DOC_TIPO = "extra_doc_tipo";
    public static final String EXTRA_DOC_NUMERO = "extra_doc_numero";
    public static final String EXTRA_DOC_NOMBRE = "extra_doc_nombre";
    public static final String EXTRA_DOC_DIRECCION = "extra_doc_direccion";

    public static final String METODO_PAGO_CONTRAENTREGA = "contra_entrega";
    public static final String METODO_PAGO_DEMO = "demo_academico";
    public static final String METODO_PAGO_PRUEBA = "pago_prueba";

    /**
     * Purchase result codes: zero and the negatives name failure reasons, which leaves positive
     * values free to mean something other than these failures.
     */
    public static final int COMPRA_CARRITO_VACIO = 0;
    public static final int COMPRA_STOCK_INSUFICIENTE = -1;
    public static final int COMPRA_ERROR_SQLITE = -2;
    public static final int COMPRA_USUARIO_INVALIDO = -3;

    public static final String EXTRA_OTP_USUARIO_ID = "extra_otp_usuario_id";
    public static final String EXTRA_OTP_EMAIL = "extra_otp_email";
    public static final String EXTRA_OTP_TIPO = "extra_otp_tipo";
    public static final String OTP_TIPO_REGISTRO = "registro";
    public static final String OTP_TIPO_LOGIN = "login";
    /**
     * 10 * 60 * 1000L = 600000 ms, which is ten minutes. The same span is written as text in the
     * email built by CorreoOtp, so both must change together.
     */
    public static final long OTP_VALIDEZ_MS = 10 * 60 * 1000L;

    public static final String DECOLECTA_BASE_URL = "https://api.decolecta.com/";
    public static final String DOC_TIPO_DNI = "DNI";
    public static final String DOC_TIPO_RUC = "RUC";

    /**
     * IGV is a fraction, not a percentage: 0.18 times a subtotal of 100.00 gives 18.00.
     */
    public static final double IGV = 0.18;
    /**
     * Has the same value as MensajesUi's short duration but is a separate constant, so changing
     * one leaves the other as it is.
     */
    public static final long CARGA_DURACION_MS = 2800L;
}
