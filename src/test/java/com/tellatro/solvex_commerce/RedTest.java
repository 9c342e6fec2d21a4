package com.tellatro.solvex_commerce;

import static com.tellatro.solvex_commerce.Apoyo.abrir;
import static com.tellatro.solvex_commerce.Apoyo.aviso;
import static com.tellatro.solvex_commerce.Apoyo.clic;
import static com.tellatro.solvex_commerce.Apoyo.escribir;
import static com.tellatro.solvex_commerce.Apoyo.esperar;
import static com.tellatro.solvex_commerce.Apoyo.texto;
import static com.tellatro.solvex_commerce.Apoyo.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.activity.AdminMainActivity;
import com.tellatro.solvex_commerce.activity.CargaActivity;
import com.tellatro.solvex_commerce.activity.CatalogoApiActivity;
import com.tellatro.solvex_commerce.activity.ClienteMainActivity;
import com.tellatro.solvex_commerce.activity.ConfirmacionActivity;
import com.tellatro.solvex_commerce.activity.DetalleProductoActivity;
import com.tellatro.solvex_commerce.activity.LoginActivity;
import com.tellatro.solvex_commerce.activity.OtpActivity;
import com.tellatro.solvex_commerce.activity.PagoActivity;
import com.tellatro.solvex_commerce.activity.RegistroActivity;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.Sesion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Trabajos que usan los servicios externos, con pares locales en los puertos de la configuración. */
@RunWith(RobolectricTestRunner.class)
public class RedTest {

    /**
     * Two catalog entries in the shape the service returns; only the first matches the Mouse
     * filter used by remotos.
     */
    private static final String PRODUCTOS = "[{\"id\":1,\"title\":\"Mouse Óptico\",\"price\":50.5,"
            + "\"description\":\"USB\",\"category\":\"electronics\",\"image\":\"\"},"
            + "{\"id\":2,\"title\":\"Anillo\",\"price\":99,\"description\":\"Plata\",\"category\":\"jewelery\",\"image\":\"\"}]";

    /**
     * One mock server per external service; each is started on its fixed port in preparar.
     */
    private final MockWebServer catalogo = new MockWebServer();
    private final MockWebServer correo = new MockWebServer();
    private final MockWebServer documentos = new MockWebServer();
    private DBHelper db;

    private static void iniciar(MockWebServer servidor, String urlBase) throws Exception {
        // Binding to the port taken from the configured base URL is what routes the app's real
        // requests here; start fails if that port is already taken.
        servidor.start(InetAddress.getByName("127.0.0.1"), URI.create(urlBase).getPort());
    }

    @Before
    public void preparar() throws Exception {
        // The servers must be listening before any screen opens, because some screens start their
        // calls as soon as they open.
        iniciar(catalogo, BuildConfig.API_BASE_URL);
        iniciar(correo, BuildConfig.RESEND_BASE_URL);
        iniciar(documentos, BuildConfig.DECOLECTA_BASE_URL);
        db = Apoyo.db();
        Apoyo.conRed();
    }

    @After
    public void cerrar() throws Exception {
        // Releases the fixed ports; a server left running would make the next test's start fail.
        catalogo.shutdown();
        correo.shutdown();
        documentos.shutdown();
    }

    private static Intent esperarSiguiente(Activity a) {
        // A one-element array lets the lambda store the started Intent, since captured locals must
        // be effectively final; polling continues until an Intent appears.
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = shadowOf(a).getNextStartedActivity()) != null);
        return siguiente[0];
    }

    private static MockResponse json(int codigo, String cuerpo) {
        return new MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(cuerpo);
    }

    /** El código OTP que viaja en el HTML del correo. */
    private String codigoDelCorreo() throws Exception {
        // Waits up to five seconds for the mail request; if none arrives the result is null and
        // the next line fails the test.
        RecordedRequest pedido = correo.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("Bearer " + BuildConfig.RESEND_API_KEY, pedido.getHeader("Authorization"));
        Matcher m = Pattern.compile("(\\d{6})(</p>|\\\\u003c/p)").matcher(pedido.getBody().readUtf8());
        assertTrue(m.find());
        return m.group(1);
    }

    private List<Producto> remotos() {
        // API products are stored locally, and the Mouse name filter picks the single matching one
        // from PRODUCTOS.
        return db.listarProductos("Mouse", null);
    }

    @Test
    public void cargaSincronizaElCatalogoRemotoSinDuplicar() throws Exception {
        catalogo.enqueue(json(200, PRODUCTOS));
        // Opening the splash screen starts the sync; the test waits on the database instead of
        // sleeping for a fixed time.
        abrir(CargaActivity.class);
        esperar(() -> remotos().size() == 1);
        Producto mouse = remotos().get(0);
        assertEquals("api", mouse.getOrigen());
        // Remote products are stored with origin api and a stock of 12; the service data carries
        // no stock field.
        assertEquals(12, mouse.getStock());
        assertEquals("/products", catalogo.takeRequest().getPath());

        catalogo.enqueue(json(200, PRODUCTOS));
        // A second sync with the same data leaves one row, so it does not insert duplicates.
        com.tellatro.solvex_commerce.api.CatalogoApiSync.sincronizar(db);
        assertEquals(1, remotos().size());
        // Fallos del servicio no llegan al llamador ni tocan la base.
        catalogo.enqueue(json(500, "{}"));
        com.tellatro.solvex_commerce.api.CatalogoApiSync.sincronizar(db);
        catalogo.enqueue(json(200, "<html>"));
        com.tellatro.solvex_commerce.api.CatalogoApiSync.sincronizar(db);
        // Seven seeded products plus the two remote ones make 9, unchanged by the failed syncs.
        assertEquals(9, db.listarProductos(null, null).size());
    }

    @Test
    public void catalogoEnLineaMuestraGuardaYAbreElDetalle() {
        catalogo.enqueue(json(200, PRODUCTOS));
        // The online catalog fetches on opening, shows both entries and saves them locally.
        CatalogoApiActivity a = abrir(CatalogoApiActivity.class);
        esperar(() -> visible(a, R.id.rvCatalogoApi));
        RecyclerView rv = a.findViewById(R.id.rvCatalogoApi);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("api", remotos().get(0).getOrigen());

        rv.measure(0, 0);
        // Laying the list out creates the row views, so the first one can be clicked.
        rv.layout(0, 0, 1080, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detalle = shadowOf(a).getNextStartedActivity();
        assertEquals(DetalleProductoActivity.class.getName(), detalle.getComponent().getClassName());
        // The detail screen is opened with the local id of the saved remote product, not with the
        // product object.
        assertEquals(remotos().get(0).getId(), detalle.getIntExtra("extra_producto_id", 0));
    }

    @Test
    public void catalogoEnLineaMuestraErroresYReintenta() {
        catalogo.enqueue(json(500, "{}"));
        CatalogoApiActivity a = abrir(CatalogoApiActivity.class);
        esperar(() -> visible(a, R.id.panelErrorApi));
        // An HTTP error shows its status code.
        assertEquals("El servicio respondió con error HTTP 500.", texto(a, R.id.txtErrorApi));

        catalogo.enqueue(json(200, "<html>error</html>"));
        clic(a, R.id.btnReintentarApi);
        // A body that is not JSON gives a format error.
        esperar(() -> texto(a, R.id.txtErrorApi).contains("formato"));

        catalogo.enqueue(json(200, "[]"));
        clic(a, R.id.btnReintentarApi);
        // An empty array shows the empty label rather than an error.
        esperar(() -> visible(a, R.id.txtCatalogoApiVacio));

        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // With no active network the retry fails at once: the message is checked without waiting,
        // so no request is made.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        clic(a, R.id.btnReintentarApi);
        assertEquals("Sin conexión. Revisa tu red e inténtalo de nuevo.", texto(a, R.id.txtErrorApi));
    }

    @Test
    public void ingresoEnviaCodigoPorCorreoYAbreLaSesionSegunElRol() throws Exception {
        LoginActivity a = abrir(LoginActivity.class);
        escribir(a, R.id.etEmail, "Cliente@Solvex.example");
        escribir(a, R.id.etPassword, "mala");
        // A wrong password stops before any mail is sent.
        clic(a, R.id.btnIngresar);
        assertEquals(0, correo.getRequestCount());

        correo.enqueue(json(200, "{\"id\":\"m-1\"}"));
        escribir(a, R.id.etPassword, "cliente123");
        clic(a, R.id.btnIngresar);
        // The correct password mails the code and starts the OTP screen; that Intent is reused to
        // open it.
        Intent otp = esperarSiguiente(a);
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        String codigo = codigoDelCorreo();

        OtpActivity o = abrir(OtpActivity.class, otp);
        // Picks a six-digit code that is certain to differ from the real one.
        escribir(o, R.id.etOtp, codigo.equals("000000") ? "111111" : "000000");
        clic(o, R.id.btnVerificarOtp);
        assertEquals("Código incorrecto", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) o.findViewById(R.id.tilOtp)).getError()));
        escribir(o, R.id.etOtp, codigo);
        clic(o, R.id.btnVerificarOtp);
        // A correct code opens the screen for the account's role and stores a customer session.
        assertEquals(ClienteMainActivity.class.getName(),
                shadowOf(o).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Sesion.esCliente(o));

        // Destinatario rechazado (403): el código se muestra en pantalla y el administrador entra.
        Sesion.limpiar(o);
        // A 403 from the mail service makes the app show the code in a dialog instead of failing.
        correo.enqueue(json(403, "{}"));
        LoginActivity b = abrir(LoginActivity.class);
        escribir(b, R.id.etEmail, "admin@solvex.example");
        escribir(b, R.id.etPassword, "admin123");
        clic(b, R.id.btnIngresar);
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        String mensaje = ((android.widget.TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
        // Keeps only the digits of the message, which works only while the code is the only number
        // in it.
        String codigoPantalla = mensaje.replaceAll("\\D", "");
        // Accepting the dialog starts the OTP screen.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apoyo.idle();
        OtpActivity c = abrir(OtpActivity.class, shadowOf(b).getNextStartedActivity());
        escribir(c, R.id.etOtp, codigoPantalla);
        clic(c, R.id.btnVerificarOtp);
        // An administrator lands on the admin screen.
        assertEquals(AdminMainActivity.class.getName(),
                shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // Servicio de correo caído: solo un aviso; el código no se muestra ni se abre la verificación.
        Sesion.limpiar(c);
        correo.shutdown();
        LoginActivity d = abrir(LoginActivity.class);
        escribir(d, R.id.etEmail, "cliente@solvex.example");
        escribir(d, R.id.etPassword, "cliente123");
        clic(d, R.id.btnIngresar);
        esperar(() -> aviso(d).equals("No se pudo conectar con el servicio de correo."));
        // No verification screen is started.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void correoRechazadoMuestraElErrorDelServicio() {
        correo.enqueue(json(401, "{\"message\":\"API key is invalid\"}"));
        LoginActivity a = abrir(LoginActivity.class);
        escribir(a, R.id.etEmail, "cliente@solvex.example");
        escribir(a, R.id.etPassword, "cliente123");
        clic(a, R.id.btnIngresar);
        // The service's rejection is reported with its HTTP status.
        esperar(() -> aviso(a).startsWith("Resend no envió el correo (HTTP 401)."));
        // The login button is enabled again so the user can retry.
        assertTrue(a.findViewById(R.id.btnIngresar).isEnabled());
    }

    @Test
    public void registroConsultaDniEnviaCodigoYCreaLaCuenta() throws Exception {
        RegistroActivity a = abrir(RegistroActivity.class);
        documentos.enqueue(json(404, "{\"error\":\"not found\"}"));
        escribir(a, R.id.etRegDni, "87654321");
        clic(a, R.id.btnConsultarDni);
        // 404 and 401 from the document service map to distinct messages.
        esperar(() -> aviso(a).equals("Documento no encontrado"));
        documentos.enqueue(json(401, "{}"));
        clic(a, R.id.btnConsultarDni);
        esperar(() -> aviso(a).equals("El servicio de documentos rechazó la clave."));
        // Drains the two failed lookups so the next takeRequest returns the successful one.
        documentos.takeRequest();
        documentos.takeRequest();

        documentos.enqueue(json(200, "{\"full_name\":\"ANA QUISPE ROJAS\",\"document_number\":\"87654321\"}"));
        clic(a, R.id.btnConsultarDni);
        // A found DNI fills the name field with the returned full name.
        esperar(() -> texto(a, R.id.etRegNombre).equals("ANA QUISPE ROJAS"));
        RecordedRequest consulta = documentos.takeRequest();
        // The lookup uses the DNI endpoint with the number as a query parameter, authorized with
        // the Bearer key from BuildConfig.
        assertEquals("/v1/reniec/dni?numero=87654321", consulta.getPath());
        assertEquals("Bearer " + BuildConfig.DECOLECTA_API_KEY, consulta.getHeader("Authorization"));

        escribir(a, R.id.etRegUsuario, "anaq");
        escribir(a, R.id.etRegEmail, "ana@correo.pe");
        escribir(a, R.id.etRegPassword, "clave123");
        correo.enqueue(json(200, "{\"id\":\"m-2\"}"));
        // Registering mails a code and starts the OTP screen, whose code is taken from the
        // recorded mail.
        clic(a, R.id.btnRegistrar);
        OtpActivity o = abrir(OtpActivity.class, esperarSiguiente(a));
        escribir(o, R.id.etOtp, codigoDelCorreo());
        clic(o, R.id.btnVerificarOtp);

        // After verification the account exists with the name from the document lookup, and the
        // session carries that name.
        assertEquals("ANA QUISPE ROJAS", db.autenticarPorEmail("ana@correo.pe", "clave123").getNombre());
        assertTrue(Sesion.esCliente(o));
        assertEquals("ANA QUISPE ROJAS", Sesion.obtenerNombre(o));
    }

    @Test
    public void pagoConsultaDniYRucYRegistraLaCompra() throws Exception {
        int cliente = Apoyo.entrar("cliente").getId();
        db.agregarAlCarrito(cliente, db.listarProductos("Lámpara", null).get(0).getId(), 1);
        PagoActivity a = abrir(PagoActivity.class);
        // One lamp: 89.90 × 1.18 = 106.082, shown as 106.08.
        assertEquals("S/ 106.08", texto(a, R.id.txtPagoTotal).replace('\u00a0', ' '));

        clic(a, R.id.btnConfirmarSimulacion);
        // Confirming before any document lookup is refused with a prompt.
        assertEquals("Consulta primero el documento del comprador.", aviso(a));

        documentos.enqueue(json(200, "{\"full_name\":\"LUIS TORRES\"}"));
        escribir(a, R.id.etDocumento, "12345678");
        clic(a, R.id.btnConsultarDocumento);
        esperar(() -> visible(a, R.id.panelDatosDocumento));
        assertEquals("LUIS TORRES", texto(a, R.id.txtDocNombre));

        // Switching to RUC sends the next lookups to the RUC endpoint.
        clic(a, R.id.radioRuc);
        documentos.enqueue(json(500, "{}"));
        escribir(a, R.id.etDocumento, "20123456789");
        clic(a, R.id.btnConsultarDocumento);
        esperar(() -> aviso(a).equals("El servicio de documentos respondió HTTP 500."));
        documentos.enqueue(json(200, "{\"razon_social\":\"SOLVEX SAC\",\"direccion\":\"AV. LIMA 123\","
                + "\"distrito\":\"MIRAFLORES\",\"provincia\":\"LIMA\",\"departamento\":\"LIMA\"}"));
        clic(a, R.id.btnConsultarDocumento);
        esperar(() -> texto(a, R.id.txtDocNombre).equals("SOLVEX SAC"));
        // The address line joins the direccion, distrito, provincia and departamento fields with
        // commas.
        assertEquals("AV. LIMA 123, MIRAFLORES, LIMA, LIMA", texto(a, R.id.txtDocDireccion));
        // Drains the DNI lookup and the failed RUC request; the third request is the successful
        // RUC lookup.
        documentos.takeRequest();
        documentos.takeRequest();
        assertEquals("/v1/sunat/ruc?numero=20123456789", documentos.takeRequest().getPath());

        // Chooses the demo payment method and ticks the academic-payment checkbox before
        // confirming.
        clic(a, R.id.radioDemo);
        clic(a, R.id.chkPagoAcademico);
        clic(a, R.id.btnConfirmarSimulacion);
        // By 1000 ms the sale is recorded and the cart emptied.
        Apoyo.avanzar(1000);
        assertEquals(1, db.listarVentasDeUsuario(cliente).size());
        assertTrue(db.listarCarritoPorUsuario(cliente).isEmpty());
        Apoyo.avanzar(1200);
        // By 2200 ms the voucher screen has been started with the RUC buyer data and the demo
        // payment method.
        Intent voucher = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfirmacionActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("RUC", voucher.getStringExtra("extra_doc_tipo"));
        assertEquals("SOLVEX SAC", voucher.getStringExtra("extra_doc_nombre"));
        assertEquals("demo_academico", voucher.getStringExtra("extra_metodo_pago"));

        // Sin servicio de documentos: mensaje de conexión.
        documentos.shutdown();
        // A fresh cart line so the new payment screen has something to pay for.
        db.agregarAlCarrito(cliente, db.listarProductos("Lámpara", null).get(0).getId(), 1);
        PagoActivity b = abrir(PagoActivity.class);
        escribir(b, R.id.etDocumento, "12345678");
        clic(b, R.id.btnConsultarDocumento);
        // A refused connection gives the connection message instead of an HTTP error.
        esperar(() -> aviso(b).equals("No se pudo conectar con el servicio de documentos."));
    }
}
