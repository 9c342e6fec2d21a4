/*
 * Builds the customer's main catalogue: an auto-advancing carousel of three banners, plus a search
 * box and category chips that filter a grid of products read from the local database. Each reload
 * takes the current search text and category on the UI thread, runs the query on a single
 * background executor and posts the result back. Reloads triggered on resume first sync with the
 * API and then rebuild the chips, because the category set may have changed. The banner timer is
 * posted on resume and removed on pause and destroy, and the executor is shut down on destroy. The
 * session decides whether the logout button is visible and where the admin button leads.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.BannerAdapter;
import com.tellatro.solvex_commerce.adapter.EspaciadoGrid;
import com.tellatro.solvex_commerce.adapter.ProductoAdapter;
import com.tellatro.solvex_commerce.api.CatalogoApiSync;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Catálogo principal del cliente.
 * Incluye carrusel de banners, búsqueda, categorías dinámicas y grid de productos.
 */
public class ClienteMainActivity extends AppCompatActivity {

    /**
     * The grid manager and the spacing decoration both use this value, so they agree on the span.
     */
    private static final int COLUMNAS_CATALOGO = 2;
    /**
     * The delay between automatic banner advances; each advance reposts itself with this delay.
     */
    private static final long BANNER_AUTO_MS = 4000L;

    private TextInputEditText etBuscar;
    private ChipGroup chipCategorias;
    private RecyclerView rvProductos;
    private RecyclerView rvBanners;
    private TextView txtVacio;
    private TextView txtBadgeCarrito;
    private TextView txtTituloCatalogo;
    private View btnCerrarSesion;
    private View[] dotsBanner;
    private LinearLayoutManager bannerLayout;
    /**
     * Set in configurarBanners and used as the modulus for wrapping in avanzarBanner.
     */
    private int bannersCount;

    private ProductoAdapter adapter;
    private DBHelper dbHelper;

    /**
     * A single thread runs reloads one at a time in submission order, and each posts its result in
     * that order, so the newest request's list is shown last.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    /**
     * The Runnable is kept as one instance so removeCallbacks can find and cancel exactly what was
     * posted.
     */
    private final Runnable bannerSiguiente = this::avanzarBanner;

    /**
     * Holds the tag of the selected chip. "Todas" means no category filter and is compared in
     * several methods.
     */
    private String categoriaSeleccionada = "Todas";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cliente_main);
        dbHelper = new DBHelper(this);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.catalogoRoot),
                findViewById(R.id.navCliente));

        etBuscar = findViewById(R.id.etBuscar);
        chipCategorias = findViewById(R.id.chipCategorias);
        rvProductos = findViewById(R.id.rvProductos);
        txtVacio = findViewById(R.id.txtCatalogoVacio);
        txtBadgeCarrito = findViewById(R.id.txtBadgeCarrito);
        txtTituloCatalogo = findViewById(R.id.txtTituloCatalogo);
        btnCerrarSesion = findViewById(R.id.btnCerrarSesionCliente);

        adapter = new ProductoAdapter(this::abrirDetalle);
        rvProductos.setLayoutManager(new GridLayoutManager(this, COLUMNAS_CATALOGO));
        rvProductos.setHasFixedSize(false);
        rvProductos.setNestedScrollingEnabled(false);
        int espacio = getResources().getDimensionPixelSize(R.dimen.spacing_sm);
        rvProductos.addItemDecoration(new EspaciadoGrid(COLUMNAS_CATALOGO, espacio, true));
        rvProductos.setAdapter(adapter);

        NavegacionCliente.configurar(this, R.id.nav_inicio);

        findViewById(R.id.btnCarritoHeader).setOnClickListener(v ->
                startActivity(new Intent(this, CarritoActivity.class)));
        findViewById(R.id.btnCatalogoApi).setOnClickListener(v ->
                startActivity(new Intent(this, CatalogoApiActivity.class)));
        findViewById(R.id.btnAdministracion).setOnClickListener(v -> abrirAdministracion());
        btnCerrarSesion.setOnClickListener(v -> confirmarCerrarSesion());
        findViewById(R.id.txtVerTodo).setOnClickListener(v -> mostrarCatalogoCompleto());

        // Banners and chips are built before the text watcher is attached and before the first
        // load.
        configurarBanners();
        actualizarBotonSesion();
        construirChipsCategorias();

        // Every text change queues one database query on the executor.
        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                recargarCatalogo();
            }
        });

        // This first load skips the API sync; onResume, which runs after onCreate, then queues a
        // synced reload.
        recargarCatalogo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dbHelper != null) {
            actualizarBotonSesion();
            recargarCatalogo(true);
            NavegacionCliente.actualizarBadges(this, dbHelper, txtBadgeCarrito);
            // Removing the callback before posting keeps repeated resumes from stacking several
            // timers.
            bannerHandler.removeCallbacks(bannerSiguiente);
            bannerHandler.postDelayed(bannerSiguiente, BANNER_AUTO_MS);
        }
    }

    @Override
    protected void onPause() {
        // Stops automatic advancing while the screen is not in the foreground.
        bannerHandler.removeCallbacks(bannerSiguiente);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bannerHandler.removeCallbacks(bannerSiguiente);
        // shutdownNow interrupts a running reload. UI posts that arrive afterwards are dropped by
        // the isFinishing/isDestroyed guard.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void configurarBanners() {
        // Three dot views are wired by hand below, so the number of banners must match the length
        // of dotsBanner.
        BannerAdapter.Banner[] banners = {
                new BannerAdapter.Banner(R.drawable.banner_promo_1, R.string.banner_promo_1),
                new BannerAdapter.Banner(R.drawable.banner_promo_2, R.string.banner_promo_2),
                new BannerAdapter.Banner(R.drawable.banner_promo_3, R.string.banner_promo_3)
        };
        bannersCount = banners.length;

        rvBanners = findViewById(R.id.rvBanners);
        bannerLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvBanners.setLayoutManager(bannerLayout);
        rvBanners.setAdapter(new BannerAdapter(banners, this::mostrarCatalogoCompleto));

        // Snapping shows one banner per page, so the first visible position after the scroll
        // settles is the banner on screen.
        PagerSnapHelper snap = new PagerSnapHelper();
        snap.attachToRecyclerView(rvBanners);

        dotsBanner = new View[]{
                findViewById(R.id.dotBanner0),
                findViewById(R.id.dotBanner1),
                findViewById(R.id.dotBanner2)
        };

        rvBanners.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Manual swipes update the dot only once scrolling has settled.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = bannerLayout.findFirstVisibleItemPosition();
                    marcarDotBanner(pos);
                }
            }
        });

        marcarDotBanner(0);
    }

    private void avanzarBanner() {
        if (rvBanners == null || bannersCount <= 0 || isFinishing() || isDestroyed()) return;
        int actual = bannerLayout.findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, and that case is
        // treated as the first banner.
        if (actual < 0) actual = 0;
        // With 3 banners at position 2, the next position is (2+1)%3 = 0, so the carousel wraps
        // back to the first banner.
        int siguiente = (actual + 1) % bannersCount;
        rvBanners.smoothScrollToPosition(siguiente);
        // The dot is marked at once instead of waiting for the smooth scroll to become idle.
        marcarDotBanner(siguiente);
        // Reposting itself forms the loop, which is broken only by removeCallbacks in onPause and
        // onDestroy.
        bannerHandler.postDelayed(bannerSiguiente, BANNER_AUTO_MS);
    }

    private void marcarDotBanner(int posicion) {
        // A negative position, meaning no visible item, leaves the dots unchanged.
        if (dotsBanner == null || posicion < 0) return;
        for (int i = 0; i < dotsBanner.length; i++) {
            dotsBanner[i].setBackgroundResource(i == posicion
                    ? R.drawable.bg_dot_activo
                    : R.drawable.bg_dot_inactivo);
        }
    }

    private void construirChipsCategorias() {
        // The current selection is saved first because the rebuild below discards every chip.
        String previa = categoriaSeleccionada;

        // 1) Vaciar el grupo y quitar el listener de selección para que las marcas
        //    siguientes no lo disparen.
        chipCategorias.removeAllViews();
        chipCategorias.setOnCheckedStateChangeListener(null);

        // 2) Crear el chip "Todas" y uno por cada categoría.
        Chip chipTodas = crearChip(getString(R.string.categoria_todas), "Todas");
        chipCategorias.addView(chipTodas);

        // Categories are read from the database on each rebuild, including the UI-thread rebuild
        // after each synced reload.
        for (String categoria : dbHelper.listarCategorias()) {
            chipCategorias.addView(crearChip(categoria, categoria));
        }

        // 3) Seleccionar el chip previo (o Todas) sin disparar el listener.
        boolean marcada = false;
        for (int i = 0; i < chipCategorias.getChildCount(); i++) {
            Chip chip = (Chip) chipCategorias.getChildAt(i);
            // Matching uses the tag, not the label; the "Todas" chip's text comes from a resource
            // while its tag stays "Todas".
            if (previa.equals(String.valueOf(chip.getTag()))) {
                chip.setChecked(true);
                marcada = true;
                break;
            }
        }
        // If the previous category no longer exists, for example after a sync, the UI and the
        // field both fall back to "Todas" so the filter matches what is shown.
        if (!marcada) {
            chipTodas.setChecked(true);
            categoriaSeleccionada = "Todas";
        }

        // 4) Recién ahora reactivar el listener.
        chipCategorias.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection leaves the category and the grid as they are.
            if (checkedIds.isEmpty()) return;
            // Only the first checked id is read.
            Chip seleccionada = group.findViewById(checkedIds.get(0));
            // Cualquier cambio de selección recarga el catálogo.
            if (seleccionada != null && seleccionada.getTag() != null) {
                categoriaSeleccionada = String.valueOf(seleccionada.getTag());
            } else {
                categoriaSeleccionada = "Todas";
            }
            recargarCatalogo();
        });
    }

    private Chip crearChip(String etiqueta, String valor) {
        Chip chip = new Chip(this);
        // A generated id is needed because the listener looks chips up by their checked ids
        // through findViewById.
        chip.setId(View.generateViewId());
        chip.setText(etiqueta);
        chip.setTag(valor);
        chip.setCheckable(true);
        chip.setClickable(true);
        chip.setCheckedIconVisible(false);
        chip.setEnsureMinTouchTargetSize(false);
        return chip;
    }

    private void mostrarCatalogoCompleto() {
        // Clearing a non-empty field fires the watcher first, and that reload still uses the old
        // category. The explicit reload below is queued after it, so its unfiltered result is
        // shown last.
        if (etBuscar.getText() != null) etBuscar.getText().clear();
        // Reset before the rebuild so construirChipsCategorias checks the "Todas" chip.
        categoriaSeleccionada = "Todas";
        construirChipsCategorias();
        recargarCatalogo();
    }

    private void recargarCatalogo() {
        recargarCatalogo(false);
    }

    private void recargarCatalogo(boolean sincronizarApi) {
        // Search text and category are captured on the UI thread so the background task never
        // reads views or the changing field.
        String busqueda = etBuscar.getText() == null ? "" : etBuscar.getText().toString();
        String categoria = categoriaSeleccionada;
        ioExecutor.execute(() -> {
            // Syncing runs before the query, so the products it brings in appear in the same
            // reload.
            if (sincronizarApi) CatalogoApiSync.sincronizar(dbHelper);
            final List<Producto> productos = dbHelper.listarProductos(busqueda, categoria);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Chips are rebuilt only after a sync, because only a sync can change the category
                // set here.
                if (sincronizarApi) construirChipsCategorias();
                mostrarProductos(productos);
            });
        });
    }

    private void mostrarProductos(List<Producto> productos) {
        adapter.setProductos(productos);
        // A null list counts as zero products, for both the title count and the empty state.
        int cantidad = productos == null ? 0 : productos.size();
        txtTituloCatalogo.setText(getString(R.string.catalogo_productos_conteo, cantidad));

        boolean vacio = cantidad == 0;
        txtVacio.setVisibility(vacio ? View.VISIBLE : View.GONE);
        rvProductos.setVisibility(vacio ? View.GONE : View.VISIBLE);
        if (vacio) {
            txtVacio.setText(textoEstadoVacio());
        } else {
            rvProductos.requestLayout();
        }
    }

    private String textoEstadoVacio() {
        // The text is trimmed here but not for listarProductos. A search of only spaces with
        // "Todas" selected therefore shows catalogo_vacio if nothing matches.
        String busqueda = etBuscar.getText() == null ? "" : etBuscar.getText().toString().trim();
        boolean hayFiltro = !"Todas".equals(categoriaSeleccionada);
        if (busqueda.isEmpty() && !hayFiltro) {
            return getString(R.string.catalogo_vacio);
        }
        return getString(R.string.catalogo_sin_resultados);
    }

    private void abrirDetalle(Producto producto) {
        Intent intent = new Intent(this, DetalleProductoActivity.class);
        // Only the local id is passed, because this grid is filled from the local database.
        intent.putExtra("extra_producto_id", producto.getId());
        startActivity(intent);
    }

    private void abrirAdministracion() {
        // An admin session goes straight to the admin screen; any other session is sent to login.
        if (Sesion.esAdministrador(this)) {
            startActivity(new Intent(this, AdminMainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void actualizarBotonSesion() {
        // The logout button shows only for a customer session.
        boolean visible = Sesion.esCliente(this);
        btnCerrarSesion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void confirmarCerrarSesion() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cerrar_sesion)
                .setMessage(R.string.confirmar_cerrar_sesion)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.cerrar_sesion, (dialog, which) -> cerrarSesionCliente())
                .show();
    }

    private void cerrarSesionCliente() {
        Sesion.limpiar(this);
        MensajesUi.mostrar(this, R.string.sesion_cerrada_cliente);
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this catalogue from the back stack, so Back cannot return to
        // it after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
