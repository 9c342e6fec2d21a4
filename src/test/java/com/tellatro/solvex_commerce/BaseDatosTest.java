/*
 * Exercises the real DBHelper on a SQLite database under Robolectric: seeding from the JSON file
 * and the schema upgrade, cart and purchase rules with their integer result codes, user and OTP
 * rules, money rounding in Utilidades, session resolution in Sesion and the local JSON export.
 * preparar gets a database from Apoyo.db() and looks up the demo customer's id before every test.
 * Robolectric gives each test a fresh application, so every test starts from the seeded
 * seven-product, three-user state and relies on product names and stock from that seed. Most
 * assertions read a DBHelper method's return code: 1 for success and zero or a negative value for
 * each kind of refusal.
 */
package com.tellatro.solvex_commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.utils.SemillaJson;
import com.tellatro.solvex_commerce.utils.Sesion;
import com.tellatro.solvex_commerce.utils.Utilidades;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Reglas de SQLite, sesión, importes y semilla JSON sobre el DBHelper real. */
@RunWith(RobolectricTestRunner.class)
public class BaseDatosTest {

    private DBHelper db;
    private int cliente;

    @Before
    public void preparar() {
        db = Apoyo.db();
        // Id of the seeded demo customer; the cart, purchase, OTP and session tests all act on
        // this account.
        cliente = db.obtenerUsuarioPorLogin("cliente").getId();
    }

    /**
     * Returns the first result of the listarProductos name filter; the loop only takes the first
     * element. When the seed has no match, an AssertionError names the missing product instead of
     * an index error.
     */
    private Producto producto(String nombre) {
        for (Producto p : db.listarProductos(nombre, null)) {
            return p;
        }
        throw new AssertionError("Sin producto " + nombre);
    }

    /**
     * Reads the stored password column for the demo customer straight from SQLite, bypassing
     * DBHelper, so the test checks what is actually persisted rather than what authentication
     * accepts.
     */
    private static String passwordGuardada(DBHelper base) {
        return DatabaseUtils.stringForQuery(base.getReadableDatabase(),
                "SELECT password FROM usuarios WHERE usuario = ?", new String[]{"cliente"});
    }

    @Test
    public void primeraEjecucionSiembraDesdeElJsonYGuardaCopiaLocal() throws Exception {
        assertNotNull(db.autenticarPorEmail("admin@solvex.example", "admin123"));
        assertEquals("cliente", db.autenticarPorEmail("cliente@solvex.example", "cliente123").getRol());
        // Three seeded accounts, one of them the principal administrator used later in
        // reglasDeUsuarios.
        assertEquals(3, db.contarUsuarios());
        // Las contraseñas no quedan en texto plano y el principal no trae una escrita en el código.
        assertNotEquals("cliente123", passwordGuardada(db));
        assertNull(db.autenticar("adminprincipal", "CAMBIAR_CLAVE_ADMIN"));
        // Una base de la versión 4, con la contraseña en texto plano, la cifra al actualizarse.
        db.getWritableDatabase().execSQL("UPDATE usuarios SET password = ? WHERE usuario = ?",
                new Object[]{"cliente123", "cliente"});
        // Lowering the stored version to 4 makes the next open run the upgrade path; closing first
        // lets the new helper reopen the file and see the lower version.
        db.getWritableDatabase().setVersion(4);
        db.close();
        DBHelper actualizada = Apoyo.db();
        // After the upgrade the row still authenticates with the original password, but that
        // password is no longer stored verbatim.
        assertNotNull(actualizada.autenticar("cliente", "cliente123"));
        assertNotEquals("cliente123", passwordGuardada(actualizada));
        // Los productos son los del JSON (7), no los de la semilla de respaldo (9).
        assertEquals(7, db.contarProductosLocales());
        assertEquals(5, db.listarCategorias().size());
        // The seed is also written to app storage under SemillaJson.ARCHIVO_LOCAL; finding a
        // product name from the JSON in that file shows the copy holds the same catalog.
        File copia = new File(Apoyo.ctx().getFilesDir(), SemillaJson.ARCHIVO_LOCAL);
        assertTrue(new String(Files.readAllBytes(copia.toPath()), StandardCharsets.UTF_8)
                .contains("Smartwatch Pulse"));
    }

    @Test
    public void carritoRespetaStockYDatosValidos() {
        Producto mochila = producto("Mochila");            // stock 3
        Producto sabanas = producto("sábanas");            // stock 0
        assertEquals(1, db.agregarAlCarrito(cliente, mochila.getId(), 2));
        // Quantities accumulate per product: 2 already in the cart plus 2 more makes 4 against a
        // stock of 3, so the second add gives -2.
        assertEquals(-2, db.agregarAlCarrito(cliente, mochila.getId(), 2));
        // -1 is for a product with zero stock, -4 for a non-positive quantity and 0 for an id with
        // no product.
        assertEquals(-1, db.agregarAlCarrito(cliente, sabanas.getId(), 1));
        assertEquals(-4, db.agregarAlCarrito(cliente, mochila.getId(), 0));
        assertEquals(0, db.agregarAlCarrito(cliente, 9999, 1));

        ItemCarrito item = db.listarCarritoPorUsuario(cliente).get(0);
        assertEquals(2, item.getCantidad());
        // actualizarCantidadCarrito sets the quantity rather than adding to it: 4 exceeds the
        // stock of 3 (-2), 0 is invalid (-4), a user who does not own the line gets 0, and 3,
        // equal to the stock, is accepted.
        assertEquals(-2, db.actualizarCantidadCarrito(item.getId(), cliente, 4));
        assertEquals(-4, db.actualizarCantidadCarrito(item.getId(), cliente, 0));
        assertEquals(0, db.actualizarCantidadCarrito(item.getId(), cliente + 1, 1));
        assertEquals(1, db.actualizarCantidadCarrito(item.getId(), cliente, 3));
        // Still a single line after all the refused adds and updates.
        assertEquals(1, db.contarLineasCarrito(cliente));
    }

    @Test
    public void compraSimuladaRegistraVentaBajaStockYVaciaCarrito() {
        // An empty cart is refused with 0 before anything is written.
        assertEquals(0, db.confirmarCompraSimulada(cliente));
        Producto lampara = producto("Lámpara");            // 89.90, stock 15
        db.agregarAlCarrito(cliente, lampara.getId(), 2);

        long idVenta = db.confirmarCompraSimulada(cliente);

        assertTrue(idVenta > 0);
        // Two lamps at 89.90 give a subtotal of 179.80; at the 18% rate these totals imply, tax is
        // 32.364, rounded to 32.36, so the total is 212.16.
        assertEquals(212.16, db.obtenerVentaPorId(idVenta, cliente).getTotal(), 0.001);
        assertEquals(1, db.listarDetallesDeVenta(idVenta).size());
        // Stock drops by the purchased quantity: 15 - 2 = 13.
        assertEquals(13, db.obtenerProductoPorId(lampara.getId()).getStock());
        assertTrue(db.listarCarritoPorUsuario(cliente).isEmpty());
        assertEquals(1, db.listarVentasDeUsuario(cliente).size());
        // User id 0 is refused with -3.
        assertEquals(-3, db.confirmarCompraSimulada(0));
    }

    @Test
    public void compraSeRechazaSiElStockBajoDespuesDeAgregar() {
        Producto reloj = producto("Smartwatch");           // stock 8
        db.agregarAlCarrito(cliente, reloj.getId(), 5);
        // Lowering the stock after the add leaves 5 units in the cart against a stock of 4, so
        // confirmation must check the stock again instead of trusting the earlier add.
        reloj.setStock(4);
        db.actualizarProducto(reloj);

        // -1 rejects the purchase and leaves nothing partial: no sale is written and the cart line
        // is kept.
        assertEquals(-1, db.confirmarCompraSimulada(cliente));
        assertEquals(0, db.contarVentas());
        assertEquals(1, db.contarLineasCarrito(cliente));
    }

    @Test
    public void reglasDeUsuarios() {
        Usuario admin = db.obtenerUsuarioPorLogin("admin");
        Usuario principal = db.obtenerUsuarioPorLogin("adminprincipal");
        // The second argument is the acting user; deleting one's own account gives -4.
        assertEquals(-4, db.eliminarUsuario(admin.getId(), admin.getId()));
        // A role outside the accepted values also gives -4.
        assertEquals(-4, db.actualizarUsuario(admin.getId(), "A", "admin", "", "a@x.pe", "jefe"));
        // Taking a login that another account already uses gives -2.
        assertEquals(-2, db.actualizarUsuario(admin.getId(), "A", "cliente", "", "a@x.pe", "administrador"));

        // Con la venta del cliente, su cuenta no se puede borrar.
        db.agregarAlCarrito(cliente, producto("Lámpara").getId(), 1);
        db.confirmarCompraSimulada(cliente);
        // Here -2 means the account has sales.
        assertEquals(-2, db.eliminarUsuario(cliente, admin.getId()));

        // Queda un solo administrador: no se le puede quitar el rol ni borrar.
        assertEquals(1, db.actualizarUsuario(principal.getId(), "P", "adminprincipal", "", "p@x.pe", "cliente"));
        // With the principal demoted, admin is the last administrator, so demoting or deleting it
        // gives -3. The former principal, now a customer without sales, can be deleted.
        assertEquals(-3, db.actualizarUsuario(admin.getId(), "A", "admin", "", "a@x.pe", "cliente"));
        assertEquals(-3, db.eliminarUsuario(admin.getId(), principal.getId()));
        assertEquals(1, db.eliminarUsuario(principal.getId(), admin.getId()));
        // Al volver a abrir la base, la cuenta borrada no se recrea.
        assertNull(new DBHelper(Apoyo.ctx()).obtenerUsuarioPorLogin("adminprincipal"));
        // insertarUsuario rejects an existing login with -2, the same code as the duplicate login
        // on update.
        assertEquals(-2, db.insertarUsuario("Otro", "admin", "123456", "o@x.pe", "cliente"));
    }

    @Test
    public void codigoOtpCorrectoIncorrectoYExpirado() {
        // The code is saved under a mixed-case email and later validated in lower case, so the
        // lookup ignores the case of the email.
        db.guardarOtp("Cliente@Solvex.example", "123456", "login", cliente);
        // 0 means a wrong code for a live entry; -1 means there is no usable entry for that email
        // and purpose.
        assertEquals(0, db.validarOtp("cliente@solvex.example", "654321", "login"));
        assertEquals(-1, db.validarOtp("cliente@solvex.example", "123456", "registro"));
        // Spaces around the entered code are ignored; 1 accepts the code and uses it up.
        assertEquals(1, db.validarOtp("cliente@solvex.example", " 123456 ", "login"));
        // Un código ya usado no vuelve a valer.
        assertEquals(-1, db.validarOtp("cliente@solvex.example", "123456", "login"));

        db.guardarOtp("cliente@solvex.example", "111111", "login", cliente);
        ContentValues vencido = new ContentValues();
        vencido.put("expira_ms", System.currentTimeMillis() - 1);
        // The null where clause pushes every OTP row's expiry one millisecond into the past, so
        // the freshly saved code is already expired.
        db.getWritableDatabase().update("otp_codigos", vencido, null, null);
        assertEquals(-1, db.validarOtp("cliente@solvex.example", "111111", "login"));
    }

    @Test
    public void importesRedondeanIgvSobreElSubtotal() {
        // Tax is taken on the subtotal and rounded to cents: 33.33 × 0.18 = 5.9994, giving 6.00
        // and a total of 39.33.
        assertEquals(new BigDecimal("6.00"), Utilidades.igvDe(new BigDecimal("33.33")));
        assertEquals(new BigDecimal("39.33"), Utilidades.totalDe(new BigDecimal("33.33")));
        // The expected 30.03 equals 10.01 × 3, which matches rounding the unit price 10.005 before
        // multiplying; rounding 30.015 half-up afterwards would give 30.02.
        assertEquals(new BigDecimal("30.03"), Utilidades.subtotalLinea(10.005, 3));
        // A null list summarises to a zero total rather than failing.
        assertEquals(new BigDecimal("0.00"), Utilidades.resumir(null).total);
        // The stored year-month-day timestamp is shown as day/month/year with hours and minutes,
        // without seconds.
        assertEquals("31/12/2026 23:59", Utilidades.formatearFecha("2026-12-31 23:59:00"));
    }

    @Test
    public void sesionResuelveClienteSegunRol() {
        // Sin sesión se usa la cuenta "cliente" de demostración.
        assertEquals(cliente, Sesion.resolverIdCliente(Apoyo.ctx(), db));
        Apoyo.entrar("admin");
        assertTrue(Sesion.esAdministrador(Apoyo.ctx()));
        // With an administrator logged in there is no customer to act for, so the result is -1.
        assertEquals(-1, Sesion.resolverIdCliente(Apoyo.ctx(), db));
        Sesion.limpiar(Apoyo.ctx());
        assertFalse(Sesion.hayUsuario(Apoyo.ctx()));
    }

    @Test
    public void exportacionLocalOcultaContrasenas() throws Exception {
        List<Usuario> usuarios = db.listarUsuarios();
        // Only users are exported here; the second list is empty.
        SemillaJson.exportarEstadoLocal(Apoyo.ctx(), usuarios, Collections.emptyList());
        String json = new String(Files.readAllBytes(
                new File(Apoyo.ctx().getFilesDir(), "solvex_estado_local.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"usuario\":\"cliente\""));
        // Passwords are written as a fixed mask, never as the stored value.
        assertTrue(json.contains("\"password\":\"***\""));
        assertFalse(json.contains("cliente123"));
    }
}
