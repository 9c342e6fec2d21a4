/*
 * Fetches the product list from a REST service through Retrofit when the screen opens and whenever
 * the retry button is pressed, saves what arrives in the local database and shows it in a
 * two-column grid. A connectivity check runs before each request. The screen then moves between
 * four visual states: loading, error, empty and list. Each state helper sets the visibility of all
 * five views. The pending call is kept in a field so onDestroy can cancel it, and both callbacks
 * return early once the activity is finishing or destroyed. Tapping a product opens the detail
 * screen, either by its local id or by passing the product object itself.
 */
package com.tellatro.solvex_commerce.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.EspaciadoGrid;
import com.tellatro.solvex_commerce.adapter.ProductoAdapter;
import com.tellatro.solvex_commerce.api.ApiService;
import com.tellatro.solvex_commerce.api.ProductoApi;
import com.tellatro.solvex_commerce.api.ProductoMapper;
import com.tellatro.solvex_commerce.api.RetrofitClient;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Pantalla que consume el servicio REST con Retrofit, guarda los productos
 * recibidos en la base local y los muestra en una grilla.
 */
public class CatalogoApiActivity extends AppCompatActivity {

    /**
     * The grid layout manager and the spacing decoration both read this value, so their column
     * counts stay in step.
     */
    private static final int COLUMNAS = 2;

    private RecyclerView rvApi;
    private ProgressBar progressBar;
    private View panelCarga;
    private View panelError;
    private TextView txtError;
    private TextView txtVacio;

    private ProductoAdapter adapter;
    private DBHelper dbHelper;
    /**
     * Each run of cargarProductos overwrites this field, so onDestroy cancels only the most recent
     * request.
     */
    private Call<List<ProductoApi>> llamadaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_catalogo_api);
        dbHelper = new DBHelper(this);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarCatalogoApi),
                findViewById(R.id.catalogoApiRoot));

        MaterialToolbar toolbar = findViewById(R.id.toolbarCatalogoApi);
        toolbar.setNavigationOnClickListener(v ->
                getOnBackPressedDispatcher().onBackPressed());

        rvApi = findViewById(R.id.rvCatalogoApi);
        progressBar = findViewById(R.id.progressCatalogoApi);
        panelCarga = findViewById(R.id.panelCargaApi);
        panelError = findViewById(R.id.panelErrorApi);
        txtError = findViewById(R.id.txtErrorApi);
        txtVacio = findViewById(R.id.txtCatalogoApiVacio);
        MaterialButton btnReintentar = findViewById(R.id.btnReintentarApi);

        // Item clicks go to abrirDetalleApi, which chooses between id-based and object-based
        // navigation.
        adapter = new ProductoAdapter(this::abrirDetalleApi);
        rvApi.setLayoutManager(new GridLayoutManager(this, COLUMNAS));
        int espacio = getResources().getDimensionPixelSize(R.dimen.spacing_sm);
        rvApi.addItemDecoration(new EspaciadoGrid(COLUMNAS, espacio, true));
        rvApi.setAdapter(adapter);

        btnReintentar.setOnClickListener(v -> cargarProductos());

        // The first load starts right away, and the retry button runs this same path again.
        cargarProductos();
    }

    @Override
    protected void onDestroy() {
        // A cancelled Retrofit call reports through onFailure with isCanceled true, and the
        // callback ignores that case.
        if (llamadaActual != null) llamadaActual.cancel();
        super.onDestroy();
    }

    private void cargarProductos() {
        // When offline, this returns before any request and before the loading state is shown.
        if (!hayRed()) {
            mostrarError(getString(R.string.api_error_conexion));
            return;
        }

        mostrarCarga();

        ApiService api = RetrofitClient.getApi();
        llamadaActual = api.obtenerProductos();
        llamadaActual.enqueue(new Callback<List<ProductoApi>>() {
            @Override
            public void onResponse(Call<List<ProductoApi>> call,
                                   Response<List<ProductoApi>> response) {
                // Retrofit delivers Android callbacks on the main thread, and this guard keeps
                // them from touching the views of a closing activity.
                if (isFinishing() || isDestroyed()) return;
                // For a non-2xx status the code goes into the message; a 404, for example, shows
                // api_error_http formatted with 404.
                if (!response.isSuccessful()) {
                    mostrarError(getString(R.string.api_error_http, response.code()));
                    return;
                }
                List<ProductoApi> cuerpo = response.body();
                // A successful response whose body deserialised to null is reported as a JSON
                // error, not as an empty catalogue.
                if (cuerpo == null) {
                    mostrarError(getString(R.string.api_error_json));
                    return;
                }

                // Mapear el DTO al modelo de dominio compartido.
                List<Producto> productos = ProductoMapper.aDominio(cuerpo);

                // Persistir localmente los productos recibidos.
                dbHelper.guardarProductosApi(productos);

                // Saving happens before this check, so an empty list still reaches
                // guardarProductosApi.
                if (productos.isEmpty()) mostrarVacio();
                else mostrarLista(productos);
            }

            @Override
            public void onFailure(Call<List<ProductoApi>> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // The cancellation made in onDestroy arrives here and is not shown as an error.
                if (call.isCanceled()) return;
                mostrarError(mensajeFallo(t));
            }
        });
    }

    /**
     * Order matters here. MalformedJsonException is a subclass of IOException, so the JSON scan
     * must come before the IOException test, or malformed payloads would be reported as connection
     * errors.
     */
    private String mensajeFallo(Throwable t) {
        // Los errores de Gson pueden llegar envueltos en otra excepción,
        // por eso se revisa toda la cadena de causas.
        Throwable c = t;
        while (c != null) {
            if (c instanceof JsonSyntaxException || c instanceof JsonParseException
                    || c instanceof MalformedJsonException) {
                return getString(R.string.api_error_json);
            }
            c = c.getCause();
        }
        // HttpException carries the status code, which is shown with the same message as the
        // unsuccessful-response branch.
        if (t instanceof HttpException) {
            return getString(R.string.api_error_http, ((HttpException) t).code());
        }
        if (t instanceof IOException) return getString(R.string.api_error_conexion);
        return getString(R.string.api_error_desconocido);
    }

    /**
     * Returns true when no ConnectivityManager is available, so the request is still attempted.
     * Returns false when there is no active network, and otherwise requires the INTERNET
     * capability.
     */
    private boolean hayRed() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return true;
        Network red = cm.getActiveNetwork();
        if (red == null) return false;
        NetworkCapabilities capacidades = cm.getNetworkCapabilities(red);
        return capacidades != null
                && capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // ===== Estados visuales =====

    private void mostrarCarga() {
        panelCarga.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        panelError.setVisibility(View.GONE);
        txtVacio.setVisibility(View.GONE);
        rvApi.setVisibility(View.GONE);
    }

    private void mostrarError(String mensaje) {
        panelCarga.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rvApi.setVisibility(View.GONE);
        txtVacio.setVisibility(View.GONE);
        panelError.setVisibility(View.VISIBLE);
        txtError.setText(mensaje);
    }

    private void mostrarVacio() {
        panelCarga.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        panelError.setVisibility(View.GONE);
        rvApi.setVisibility(View.GONE);
        txtVacio.setVisibility(View.VISIBLE);
        // The grid is cleared by passing null; how null is handled depends on ProductoAdapter.
        adapter.setProductos(null);
    }

    private void mostrarLista(List<Producto> productos) {
        panelCarga.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        panelError.setVisibility(View.GONE);
        txtVacio.setVisibility(View.GONE);
        rvApi.setVisibility(View.VISIBLE);
        adapter.setProductos(productos);
    }

    /**
     * Con id local abre el detalle por id; si no lo hay, pasa el {@link Producto}
     * transitorio marcado como origen API.
     */
    private void abrirDetalleApi(Producto producto) {
        Intent intent = new Intent(this, DetalleProductoActivity.class);
        // An id above zero is treated as a local row; otherwise the whole Producto travels as an
        // extra, which putExtra accepts only for Serializable or Parcelable types.
        if (producto.getId() > 0) {
            intent.putExtra("extra_producto_id", producto.getId());
        } else {
            intent.putExtra("extra_origen", "api");
            intent.putExtra("extra_producto", producto);
        }
        startActivity(intent);
    }
}
