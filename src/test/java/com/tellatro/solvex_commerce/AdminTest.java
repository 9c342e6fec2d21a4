/*
 * Robolectric tests for the admin side: each test starts from the seeded data with the admin
 * account in session, opens a screen through Apoyo, drives it by setting text and clicking, and
 * then checks both what the screen shows (stat cards, list counts, floating notices, the next
 * started Intent) and what DBHelper reads back. The assertions expect the seed state at the start
 * of each test, namely three users and seven local products.
 */
package com.tellatro.solvex_commerce;

import static com.tellatro.solvex_commerce.Apoyo.abrir;
import static com.tellatro.solvex_commerce.Apoyo.aceptarDialogo;
import static com.tellatro.solvex_commerce.Apoyo.aviso;
import static com.tellatro.solvex_commerce.Apoyo.clic;
import static com.tellatro.solvex_commerce.Apoyo.escribir;
import static com.tellatro.solvex_commerce.Apoyo.siguiente;
import static com.tellatro.solvex_commerce.Apoyo.texto;
import static com.tellatro.solvex_commerce.Apoyo.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellatro.solvex_commerce.activity.AdminMainActivity;
import com.tellatro.solvex_commerce.activity.HistorialActivity;
import com.tellatro.solvex_commerce.activity.LoginActivity;
import com.tellatro.solvex_commerce.activity.ProductoFormActivity;
import com.tellatro.solvex_commerce.activity.UsuarioFormActivity;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.utils.Sesion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Panel de administración y sus formularios. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Separate DBHelper handle used to prepare data before a screen opens and to check afterwards
     * what the screen wrote.
     */
    private DBHelper db;
    /**
     * The logged-in admin; its id is needed later to edit this very account and to trigger the
     * guard against deleting one's own account.
     */
    private Usuario admin;

    @Before
    public void preparar() {
        db = Apoyo.db();
        admin = Apoyo.entrar("admin");
    }

    /**
     * RecyclerView creates row views only during layout, so the list is measured and laid out into
     * a 1080 by 4000 box first; without that step findViewHolderForAdapterPosition returns null
     * and reading itemView fails. The position counts rows after any active filter.
     */
    private static View fila(Activity a, int idLista, int posicion) {
        RecyclerView rv = a.findViewById(idLista);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /**
     * Explicit Intent with no extras; each case adds extra_modo_form and ids as it needs.
     */
    private Intent form(Class<?> clase) {
        return new Intent(Apoyo.ctx(), clase);
    }

    @Test
    public void panelMuestraCifrasYEliminaProductosYExporta() {
        // One purchase of two lamps gives the dashboard a sale, a top product showing "2 unidades"
        // and one order for the orders tab.
        int cliente = db.obtenerUsuarioPorLogin("cliente").getId();
        Producto lampara = db.listarProductos("Lámpara", null).get(0);
        db.agregarAlCarrito(cliente, lampara.getId(), 2);
        db.confirmarCompraSimulada(cliente);

        AdminMainActivity a = abrir(AdminMainActivity.class, form(AdminMainActivity.class));
        View ventas = a.findViewById(R.id.cardDashVentas);
        // The formatted currency text may contain a non-breaking space, so it is normalised to a
        // plain space before comparing.
        assertEquals("S/ 212.16", ((android.widget.TextView) ventas.findViewById(R.id.txtDashStatValor))
                .getText().toString().replace('\u00a0', ' '));
        View usuarios = a.findViewById(R.id.cardDashUsuarios);
        // The seed's three accounts, which include the admin, adminprincipal and cliente logins
        // these tests use.
        assertEquals("3", ((android.widget.TextView) usuarios.findViewById(R.id.txtDashStatValor)).getText());
        // The sales chart always holds seven bar children here, even with a single sale recorded.
        assertEquals(7, ((LinearLayout) a.findViewById(R.id.panelBarrasVentas)).getChildCount());
        assertEquals("2 unidades", texto(a, R.id.txtTopUnidades));
        // Opening the panel writes solvex_estado_local.json into the app's files directory.
        assertTrue(new File(a.getFilesDir(), "solvex_estado_local.json").exists());

        BottomNavigationView nav = a.findViewById(R.id.navAdmin);
        nav.setSelectedItemId(R.id.nav_admin_productos);
        assertTrue(visible(a, R.id.panelAdminProductos));
        // Filtering by "hogar" leaves two products, and their order matters: the lamp sits at
        // position 1 and the other product at position 0.
        escribir(a, R.id.etBuscarProductos, "hogar");
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rvAdminProductos)).getAdapter().getItemCount());

        // La lámpara tiene ventas: la base restringe el borrado.
        fila(a, R.id.rvAdminProductos, 1).findViewById(R.id.btnEliminarProducto).performClick();
        aceptarDialogo();
        assertEquals("No se puede eliminar: el producto tiene ventas.", aviso(a));
        // The product at position 0 has no sales, so it is deleted and the local count drops from
        // 7 to 6; the lamp then moves up to position 0, which the edit check below relies on.
        fila(a, R.id.rvAdminProductos, 0).findViewById(R.id.btnEliminarProducto).performClick();
        aceptarDialogo();
        assertEquals("Producto eliminado", aviso(a));
        assertEquals(6, db.contarProductosLocales());

        // Edit starts ProductoFormActivity in "editar" mode carrying the product id, while the FAB
        // starts it in "crear" mode.
        fila(a, R.id.rvAdminProductos, 0).findViewById(R.id.btnEditarProducto).performClick();
        Intent editar = siguiente(a);
        assertEquals(ProductoFormActivity.class.getName(), editar.getComponent().getClassName());
        assertEquals("editar", editar.getStringExtra("extra_modo_form"));
        assertEquals(lampara.getId(), editar.getIntExtra("extra_producto_id", 0));
        clic(a, R.id.fabNuevoProducto);
        assertEquals("crear", siguiente(a).getStringExtra("extra_modo_form"));

        nav.setSelectedItemId(R.id.nav_admin_usuarios);
        // "zzz" matches no user, so the empty-list text becomes visible.
        escribir(a, R.id.etBuscarUsuarios, "zzz");
        assertTrue(visible(a, R.id.txtAdminUsuariosVacio));
        clic(a, R.id.btnAgregarUsuario);
        assertEquals(UsuarioFormActivity.class.getName(), siguiente(a).getComponent().getClassName());

        // The single purchase made at the start is the only order listed.
        nav.setSelectedItemId(R.id.nav_admin_pedidos);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rvAdminPedidos)).getAdapter().getItemCount());
    }

    @Test
    public void menuDelPanelAbreHistorialYCierraSesion() {
        AdminMainActivity a = abrir(AdminMainActivity.class, form(AdminMainActivity.class));
        MaterialToolbar toolbar = a.findViewById(R.id.toolbarAdmin);
        // The history screen is started with extra_historial_admin set to true; logging out needs
        // the dialog's confirmation, then LoginActivity starts and Sesion no longer holds a user.
        toolbar.getMenu().performIdentifierAction(R.id.action_historial, 0);
        Intent historial = siguiente(a);
        assertEquals(HistorialActivity.class.getName(), historial.getComponent().getClassName());
        assertTrue(historial.getBooleanExtra("extra_historial_admin", false));

        toolbar.getMenu().performIdentifierAction(R.id.action_cerrar_sesion_admin, 0);
        aceptarDialogo();
        assertEquals(LoginActivity.class.getName(), siguiente(a).getComponent().getClassName());
        assertTrue(!Sesion.hayUsuario(a));
    }

    @Test
    public void pantallasDeAdministracionRechazanAlCliente() {
        Apoyo.entrar("cliente");
        // Only create() is run, which is enough: the role check already calls finish for a client,
        // and because the screen is closing the notice is read from the Toast.
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals("Solo un administrador puede entrar aquí.", aviso(a));
        assertTrue(Robolectric.buildActivity(ProductoFormActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(UsuarioFormActivity.class).create().get().isFinishing());
    }

    @Test
    public void formularioDeProductoValidaYGuarda() {
        ProductoFormActivity a = abrir(ProductoFormActivity.class,
                form(ProductoFormActivity.class).putExtra("extra_modo_form", "crear"));
        // Price "0" and stock "2.5" both fail validation, each error showing on its own
        // TextInputLayout, and nothing is inserted, so the count stays at 7.
        escribir(a, R.id.etNombre, "Taza Solvex");
        escribir(a, R.id.etDescripcion, "Taza de cerámica");
        escribir(a, R.id.etCategoria, "Hogar");
        escribir(a, R.id.etPrecio, "0");
        escribir(a, R.id.etStock, "2.5");
        clic(a, R.id.btnGuardarProducto);
        assertEquals("Precio no válido", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.tilPrecio)).getError()));
        assertEquals("El stock debe ser un número entero", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.tilStock)).getError()));
        assertEquals(7, db.contarProductosLocales());

        // A decimal comma is accepted, so "19,90" is stored as 19.90, and a product created from
        // this form gets origen "local".
        escribir(a, R.id.etPrecio, "19,90");
        escribir(a, R.id.etStock, "5");
        clic(a, R.id.btnGuardarProducto);
        Producto taza = db.listarProductos("Taza", null).get(0);
        assertEquals(19.90, taza.getPrecio(), 0.001);
        assertEquals("local", taza.getOrigen());
        assertEquals("Producto creado", aviso(a));

        // Edit mode loads the saved product into the fields; only the stock is changed, and saving
        // updates that same product from 5 to 9.
        Intent editar = form(ProductoFormActivity.class).putExtra("extra_modo_form", "editar")
                .putExtra("extra_producto_id", taza.getId());
        ProductoFormActivity b = abrir(ProductoFormActivity.class, editar);
        assertEquals("Taza Solvex", texto(b, R.id.etNombre));
        escribir(b, R.id.etStock, "9");
        clic(b, R.id.btnGuardarProducto);
        assertEquals(9, db.obtenerProductoPorId(taza.getId()).getStock());
    }

    @Test
    public void formularioDeUsuarioCreaYRespetaAlUltimoAdministrador() {
        // With no mode extra the form creates a user, and a malformed email together with a
        // three-character password blocks the insert.
        UsuarioFormActivity a = abrir(UsuarioFormActivity.class, form(UsuarioFormActivity.class));
        escribir(a, R.id.etUsuarioNombre, "Luis Rojas");
        escribir(a, R.id.etUsuarioLogin, "luis");
        escribir(a, R.id.etUsuarioEmail, "correo-malo");
        escribir(a, R.id.etUsuarioPassword, "123");
        clic(a, R.id.btnGuardarUsuario);
        assertNull(db.obtenerUsuarioPorLogin("luis"));
        escribir(a, R.id.etUsuarioEmail, "Luis@X.pe");
        escribir(a, R.id.etUsuarioPassword, "123456");
        clic(a, R.id.btnGuardarUsuario);
        assertEquals("luis@x.pe", db.obtenerUsuarioPorLogin("luis").getEmail());

        // Con el principal degradado, "admin" es el último administrador.
        Usuario principal = db.obtenerUsuarioPorLogin("adminprincipal");
        // Demoting adminprincipal to cliente leaves admin as the only administrador, which is the
        // situation the last-admin guard checks.
        db.actualizarUsuario(principal.getId(), "P", "adminprincipal", "", "principal@solvex.example", "cliente");
        Intent editar = form(UsuarioFormActivity.class).putExtra("extra_modo_form", "editar")
                .putExtra("extra_usuario_id", admin.getId());
        UsuarioFormActivity b = abrir(UsuarioFormActivity.class, editar);
        // Toggling the switch tries to turn admin into a client; the save is refused and the
        // stored role stays administrador.
        b.findViewById(R.id.switchUsuarioAdmin).performClick();
        clic(b, R.id.btnGuardarUsuario);
        assertEquals("Debe quedar al menos un administrador.", aviso(b));
        assertEquals("administrador", db.obtenerUsuarioPorId(admin.getId()).getRol());

        // The session belongs to admin, set in preparar, so deleting the account being edited is
        // refused.
        clic(b, R.id.btnEliminarUsuario);
        aceptarDialogo();
        assertEquals("No puedes eliminar tu propia cuenta.", aviso(b));
    }
}
