/*
 * Drives the customer's purchase screens under Robolectric in the order the app chains them:
 * welcome, splash, catalog, product detail, cart, order summary, payment, confirmation, history
 * and order detail. preparar opens the database and logs in the demo customer, so every screen
 * reads that session. Tests seed the cart or sales directly through DBHelper before opening a
 * screen. Navigation is checked by reading the next started Intent with Apoyo.siguiente instead of
 * running the target screen, and timers are moved forward with Apoyo.avanzar. Quantities, stock
 * and totals come from the seeded products.
 */
package com.tellatro.solvex_commerce;

import static com.tellatro.solvex_commerce.Apoyo.abrir;
import static com.tellatro.solvex_commerce.Apoyo.aceptarDialogo;
import static com.tellatro.solvex_commerce.Apoyo.aviso;
import static com.tellatro.solvex_commerce.Apoyo.clic;
import static com.tellatro.solvex_commerce.Apoyo.siguiente;
import static com.tellatro.solvex_commerce.Apoyo.texto;
import static com.tellatro.solvex_commerce.Apoyo.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.tellatro.solvex_commerce.activity.BienvenidaActivity;
import com.tellatro.solvex_commerce.activity.CargaActivity;
import com.tellatro.solvex_commerce.activity.CarritoActivity;
import com.tellatro.solvex_commerce.activity.ClienteMainActivity;
import com.tellatro.solvex_commerce.activity.ConfirmacionActivity;
import com.tellatro.solvex_commerce.activity.DetallePedidoActivity;
import com.tellatro.solvex_commerce.activity.DetalleProductoActivity;
import com.tellatro.solvex_commerce.activity.HistorialActivity;
import com.tellatro.solvex_commerce.activity.LoginActivity;
import com.tellatro.solvex_commerce.activity.PagoActivity;
import com.tellatro.solvex_commerce.activity.ResumenCompraActivity;
import com.tellatro.solvex_commerce.adapter.CarritoAdapter;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.Sesion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pantallas de la compra del cliente, unidas como las une la app. */
@RunWith(RobolectricTestRunner.class)
public class CompraFlujoTest {

    private DBHelper db;
    private int cliente;

    @Before
    public void preparar() {
        db = Apoyo.db();
        // Logs the demo customer in so screens that require a customer session accept the flow;
        // the returned id is used to seed the cart directly.
        cliente = Apoyo.entrar("cliente").getId();
    }

    private Producto producto(String nombre) {
        // First product from the name filter; the test fails with an index error if the seed has
        // none.
        return db.listarProductos(nombre, null).get(0);
    }

    /**
     * Row count of a RecyclerView's adapter, which is available even before the list has been laid
     * out.
     */
    private static int filas(Activity a, int idLista) {
        return ((RecyclerView) a.findViewById(idLista)).getAdapter().getItemCount();
    }

    @Test
    public void bienvenidaContinuaHastaElFinalYAbreLaCarga() {
        BienvenidaActivity a = abrir(BienvenidaActivity.class);
        clic(a, R.id.btnContinuar);
        // Two taps reach the last page, whose button reads Empezar and has not started anything
        // yet.
        clic(a, R.id.btnContinuar);
        assertEquals("Empezar", texto(a, R.id.btnContinuar));
        assertNull(siguiente(a));
        // The third tap starts the splash screen and finishes the welcome screen, so going back
        // does not return to it.
        clic(a, R.id.btnContinuar);
        assertEquals(CargaActivity.class.getName(), siguiente(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        BienvenidaActivity b = abrir(BienvenidaActivity.class);
        // Skipping goes straight to the splash screen from the first page.
        clic(b, R.id.btnSaltar);
        assertEquals(CargaActivity.class.getName(), siguiente(b).getComponent().getClassName());
    }

    @Test
    public void cargaAbreElCatalogoTrasLaEspera() {
        CargaActivity a = abrir(CargaActivity.class);
        // Nothing has started after 2000 ms, but the catalog has by 2900 ms, so the splash delay
        // lies between the two.
        Apoyo.avanzar(2000);
        assertNull(siguiente(a));
        Apoyo.avanzar(900);
        assertEquals(ClienteMainActivity.class.getName(), siguiente(a).getComponent().getClassName());
    }

    @Test
    public void catalogoBuscaFiltraPorCategoriaYMuestraTodo() {
        // One cart line exists before the catalog opens, so the header badge shows 1.
        db.agregarAlCarrito(cliente, producto("Mochila").getId(), 1);
        ClienteMainActivity a = abrir(ClienteMainActivity.class);
        // The catalog loads asynchronously; wait until all seven seeded products are bound.
        Apoyo.esperar(() -> filas(a, R.id.rvProductos) == 7);
        assertEquals("Productos (7)", texto(a, R.id.txtTituloCatalogo));
        assertEquals("1", texto(a, R.id.txtBadgeCarrito));
        assertTrue(visible(a, R.id.btnCerrarSesionCliente));

        Apoyo.escribir(a, R.id.etBuscar, "reloj");
        // A search with no match hides the list and shows the no-results text instead.
        Apoyo.esperar(() -> !visible(a, R.id.rvProductos));
        assertEquals("No hay productos que coincidan con la búsqueda.", texto(a, R.id.txtCatalogoVacio));
        Apoyo.escribir(a, R.id.etBuscar, "smart");
        Apoyo.esperar(() -> filas(a, R.id.rvProductos) == 1);

        clic(a, R.id.txtVerTodo);
        ChipGroup chips = a.findViewById(R.id.chipCategorias);
        // Chips are found by their tag, which is the category name.
        Chip hogar = chips.findViewWithTag("Hogar");
        hogar.performClick();
        Apoyo.esperar(() -> filas(a, R.id.rvProductos) == 2);
        assertEquals("Productos (2)", texto(a, R.id.txtTituloCatalogo));

        clic(a, R.id.btnCarritoHeader);
        assertEquals(CarritoActivity.class.getName(), siguiente(a).getComponent().getClassName());

        clic(a, R.id.btnCerrarSesionCliente);
        // Logout asks for confirmation; only after accepting does it clear the session and open
        // the login screen.
        aceptarDialogo();
        assertEquals(LoginActivity.class.getName(), siguiente(a).getComponent().getClassName());
        assertFalse(Sesion.hayUsuario(a));
    }

    @Test
    public void detalleAgregaLaCantidadElegidaSinPasarElStock() {
        Producto mochila = producto("Mochila");            // stock 3
        Intent intent = new Intent(Apoyo.ctx(), DetalleProductoActivity.class)
                .putExtra("extra_producto_id", mochila.getId());
        DetalleProductoActivity a = abrir(DetalleProductoActivity.class, intent);
        assertEquals("Disponible: 3 unidades", texto(a, R.id.txtDetalleDisponibilidad));
        // The stepper never goes above the stock of 3; the warning shows a tap was refused at that
        // cap.
        clic(a, R.id.btnMas);
        clic(a, R.id.btnMas);
        clic(a, R.id.btnMas);
        assertEquals("3", texto(a, R.id.txtCantidad));
        assertEquals("Solo hay 3 unidades disponibles", aviso(a));
        // Back down to 2 before adding to the cart.
        clic(a, R.id.btnMenos);
        clic(a, R.id.btnAgregarCarrito);

        assertEquals(2, db.listarCarritoPorUsuario(cliente).get(0).getCantidad());
        assertEquals("2 unidad(es) agregadas al carrito", aviso(a));
        // Un segundo intento superaría el stock: la base lo rechaza.
        clic(a, R.id.btnAgregarCarrito);
        // The database refusal (2 in the cart plus 2 more is over 3) surfaces as the same stock
        // message the stepper uses.
        assertEquals("Solo hay 3 unidades disponibles", aviso(a));
    }

    @Test
    public void detalleDeProductoAgotadoODeLaApiNoPermiteComprar() {
        Intent agotado = new Intent(Apoyo.ctx(), DetalleProductoActivity.class)
                .putExtra("extra_producto_id", producto("sábanas").getId());
        DetalleProductoActivity a = abrir(DetalleProductoActivity.class, agotado);
        // Zero stock disables the add button and labels the item Agotado.
        assertFalse(a.findViewById(R.id.btnAgregarCarrito).isEnabled());
        assertEquals("Agotado", texto(a, R.id.txtDetalleDisponibilidad));

        // A product built in memory with origin api and no saved row, so it is passed whole as an
        // extra instead of by id.
        Producto remoto = new Producto();
        remoto.setNombre("Remoto");
        remoto.setOrigen("api");
        Intent api = new Intent(Apoyo.ctx(), DetalleProductoActivity.class)
                .putExtra("extra_origen", "api").putExtra("extra_producto", remoto);
        DetalleProductoActivity b = abrir(DetalleProductoActivity.class, api);
        // Only local products may go into the cart, so the button is disabled and its label says
        // why.
        assertFalse(b.findViewById(R.id.btnAgregarCarrito).isEnabled());
        assertEquals("Solo productos locales van al carrito", texto(b, R.id.btnAgregarCarrito));
    }

    @Test
    public void carritoCambiaCantidadesEliminaYCalculaTotales() {
        db.agregarAlCarrito(cliente, producto("Lámpara").getId(), 1);
        CarritoActivity a = abrir(CarritoActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvCarrito);
        // Measuring and laying out the list by hand creates the row views that clic and
        // findViewById need to reach the row buttons.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        // One more lamp: 2 × 89.90 = 179.80, tax 32.36, total 212.16. The no-break spaces from
        // currency formatting are replaced before comparing.
        clic(a, R.id.btnCarritoMas);
        assertEquals("S/ 179.80", texto(a, R.id.txtResumenSubtotal).replace('\u00a0', ' '));
        assertEquals("S/ 32.36", texto(a, R.id.txtResumenIgv).replace('\u00a0', ' '));
        assertEquals("S/ 212.16", texto(a, R.id.txtResumenTotal).replace('\u00a0', ' '));
        // The first minus lowers 2 to 1 and the second is refused at the minimum; Apoyo.idle lets
        // queued work run between the taps.
        a.findViewById(R.id.btnCarritoMenos).performClick();
        Apoyo.idle();
        a.findViewById(R.id.btnCarritoMenos).performClick();
        Apoyo.idle();
        assertEquals("La cantidad mínima es 1. Usa eliminar para quitarlo.", aviso(a));

        // Una línea sin producto en la fila reciclada no conserva el texto ni los botones de la lámpara.
        CarritoAdapter adaptador = (CarritoAdapter) rv.getAdapter();
        // A bare ItemCarrito with no product is bound into the same recycled row to check that it
        // clears the previous content.
        adaptador.setItems(java.util.Collections.singletonList(new ItemCarrito()));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        clic(a, R.id.btnCarritoMas);
        assertEquals("", texto(a, R.id.txtCarritoNombre));
        // The plus tap on the blank row changes nothing in the database.
        assertEquals(1, db.listarCarritoPorUsuario(cliente).get(0).getCantidad());
        // The real items are restored and laid out again, so the delete button belongs to the lamp
        // line.
        adaptador.setItems(db.listarCarritoPorUsuario(cliente));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);

        a.findViewById(R.id.btnCarritoEliminar).performClick();
        // Deleting needs confirmation; afterwards the empty panel shows and continuing is
        // disabled.
        aceptarDialogo();
        assertTrue(visible(a, R.id.panelCarritoVacio));
        assertFalse(a.findViewById(R.id.btnContinuar).isEnabled());
        assertTrue(db.listarCarritoPorUsuario(cliente).isEmpty());
    }

    @Test
    public void resumenBloqueaElPagoSiSuperaElStock() {
        Producto reloj = producto("Smartwatch");
        // 3 units against the smartwatch's stock of 8.
        db.agregarAlCarrito(cliente, reloj.getId(), 3);
        ResumenCompraActivity a = abrir(ResumenCompraActivity.class);
        assertTrue(a.findViewById(R.id.btnIrPago).isEnabled());
        // One line holding three units.
        assertEquals("1 productos · 3 unidades", texto(a, R.id.txtPedidoItems));
        assertEquals("Cliente Solvex", texto(a, R.id.txtPedidoCliente));

        // The stock is cut to 2, below the 3 in the cart; a newly opened summary checks stock on
        // opening, so payment is disabled with a warning.
        reloj.setStock(2);
        db.actualizarProducto(reloj);
        ResumenCompraActivity b = abrir(ResumenCompraActivity.class);
        assertFalse(b.findViewById(R.id.btnIrPago).isEnabled());
        assertEquals("Algún producto supera el stock disponible.", aviso(b));
    }

    @Test
    public void pantallasDeCompraSeCierranSinCliente() {
        // An administrator session replaces the customer one.
        Apoyo.entrar("admin");
        CarritoActivity a = abrir(CarritoActivity.class);
        assertEquals("El administrador no puede comprar. Ingresa como cliente.", aviso(a));
        // The cart warns the administrator and closes itself within the 4300 ms advanced here.
        Apoyo.avanzar(4300);
        assertTrue(a.isFinishing());

        // The payment screen closes the same way under an administrator session.
        PagoActivity p = abrir(PagoActivity.class);
        Apoyo.avanzar(4300);
        assertTrue(p.isFinishing());
    }

    @Test
    public void comprobanteHistorialYDetalleDelPedido() {
        db.agregarAlCarrito(cliente, producto("Lámpara").getId(), 2);
        long venta = db.confirmarCompraSimulada(cliente);
        // A second customer with one backpack sale; registrarCliente returns a long id, narrowed
        // to int for the cart calls.
        int otro = (int) db.registrarCliente("Otra Clienta", "otra", "secreto1", "otra@x.pe");
        db.agregarAlCarrito(otro, producto("Mochila").getId(), 1);
        db.confirmarCompraSimulada(otro);

        // These are the extras the payment screen sends; contra_entrega is shown as Contra
        // entrega, and the document line joins type and number.
        Intent voucher = new Intent(Apoyo.ctx(), ConfirmacionActivity.class)
                .putExtra("extra_venta_id", venta).putExtra("extra_metodo_pago", "contra_entrega")
                .putExtra("extra_doc_tipo", "DNI").putExtra("extra_doc_numero", "12345678")
                .putExtra("extra_doc_nombre", "ANA QUISPE");
        ConfirmacionActivity c = abrir(ConfirmacionActivity.class, voucher);
        assertEquals("Pedido #" + venta, texto(c, R.id.txtConfirmacionId));
        assertEquals("Método de pago: Contra entrega", texto(c, R.id.txtConfirmacionMetodo));
        assertEquals("DNI: 12345678", texto(c, R.id.txtConfirmacionDocumento));
        // No address line is shown for this voucher.
        assertFalse(visible(c, R.id.txtConfirmacionDireccion));
        clic(c, R.id.btnVerHistorial);
        assertEquals(HistorialActivity.class.getName(), siguiente(c).getComponent().getClassName());

        HistorialActivity h = abrir(HistorialActivity.class);
        // The customer's history lists only their own sale, not the other customer's.
        assertEquals(1, filas(h, R.id.rvHistorial));

        Intent detalle = new Intent(Apoyo.ctx(), DetallePedidoActivity.class).putExtra("extra_venta_id", venta);
        DetallePedidoActivity d = abrir(DetallePedidoActivity.class, detalle);
        // One product row for the single line, showing category and quantity; the client-name line
        // stays hidden in the customer's own view.
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.panelPedidoProductos)).getChildCount());
        assertEquals("Hogar · Cantidad: 2", texto(d, R.id.txtPedidoProductoMeta));
        assertFalse(visible(d, R.id.txtPedidoCliente));

        // Un cliente no abre el pedido de otro.
        Intent ajeno = new Intent(Apoyo.ctx(), DetallePedidoActivity.class).putExtra("extra_venta_id", venta + 1);
        // venta + 1 is the other customer's sale, confirmed right after; the customer gets
        // not-found instead of someone else's order.
        assertEquals("No se encontró el pedido.", aviso(abrir(DetallePedidoActivity.class, ajeno)));

        Apoyo.entrar("admin");
        Intent todas = new Intent(Apoyo.ctx(), HistorialActivity.class).putExtra("extra_historial_admin", true);
        // With the admin flag, an administrator's history shows both sales.
        assertEquals(2, filas(abrir(HistorialActivity.class, todas), R.id.rvHistorial));
        Intent admin = new Intent(Apoyo.ctx(), DetallePedidoActivity.class)
                .putExtra("extra_venta_id", venta + 1).putExtra("extra_historial_admin", true);
        // The admin view of an order shows whose order it is.
        assertEquals("Cliente: Otra Clienta", texto(abrir(DetallePedidoActivity.class, admin), R.id.txtPedidoCliente));
    }

    @Test
    public void navegacionInferiorAbreCarritoEHistorial() {
        HistorialActivity h = abrir(HistorialActivity.class);
        // There are no sales yet, so the empty panel shows.
        assertTrue(visible(h, R.id.panelHistorialVacio));
        com.google.android.material.bottomnavigation.BottomNavigationView nav = h.findViewById(R.id.navCliente);
        // Selecting a bottom tab starts that tab's screen.
        nav.setSelectedItemId(R.id.nav_carrito);
        assertEquals(CarritoActivity.class.getName(), siguiente(h).getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_inicio);
        Intent inicio = siguiente(h);
        assertEquals(ClienteMainActivity.class.getName(), inicio.getComponent().getClassName());
        // Home is opened with CLEAR_TOP, so a running catalog is brought back instead of stacking
        // a new one.
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
