/*
 * Shows a product form that only opens when Sesion.esAdministrador returns true, and either
 * creates a product or edits an existing one depending on the "extra_modo_form" intent extra. In
 * edit mode the product is loaded by the "extra_producto_id" extra, and products whose origen is
 * "api" are refused before the form is filled. The save button runs validar, which marks every bad
 * field at once, and only then guardar, which parses the same trimmed texts and either updates
 * productoActual in place or inserts a new product with origen "local".
 */
package com.tellatro.solvex_commerce.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.utils.CargadorImagenes;
import com.tellatro.solvex_commerce.utils.MensajesUi;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;
import com.tellatro.solvex_commerce.utils.Sesion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProductoFormActivity extends AppCompatActivity {

    /**
     * Always shown first in the category dropdown, in this order, ahead of any categories already
     * stored in the database.
     */
    private static final String[] CATEGORIAS_BASE =
            {"Tecnología", "Hogar", "Moda", "Belleza", "Deportes"};

    private DBHelper dbHelper;
    /**
     * Decided once in onCreate and read again by guardar to pick between update and insert, so it
     * must not change while the form is open.
     */
    private boolean modoEditar;
    /**
     * Only set in edit mode; guardar overwrites its fields and passes this same object to
     * actualizarProducto, so fields the form does not show, such as origen, keep their loaded
     * values.
     */
    private Producto productoActual;

    private TextInputLayout tilNombre, tilDescripcion, tilPrecio, tilCategoria, tilStock,
            tilImagenUrl, tilImagenLocal;
    private TextInputEditText etNombre, etDescripcion, etPrecio, etStock, etImagenUrl, etImagenLocal;
    private AutoCompleteTextView etCategoria;
    private ImageView imgVistaPrevia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes before setContentView, and the return skips all view lookups, so no listeners
        // exist on this path.
        if (!Sesion.esAdministrador(this)) {
            MensajesUi.mostrarLargo(this, R.string.error_solo_admin);
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_producto_form);

        NavegacionCliente.aplicarBarrasClaras(this);
        NavegacionCliente.aplicarMargenSistema(this,
                findViewById(R.id.toolbarFormProducto),
                findViewById(R.id.formRoot));

        dbHelper = new DBHelper(this);
        // Any other value, or a missing extra, means create mode.
        modoEditar = "editar".equals(getIntent().getStringExtra("extra_modo_form"));

        MaterialToolbar toolbar = findViewById(R.id.toolbarFormProducto);
        toolbar.setTitle(modoEditar ? R.string.editar_producto : R.string.nuevo_producto);
        toolbar.setNavigationOnClickListener(v ->
                getOnBackPressedDispatcher().onBackPressed());

        // Views must be bound before configurarCategorias sets the adapter on etCategoria and
        // before cargarProducto fills the fields.
        enlazarVistas();
        configurarCategorias();

        if (modoEditar) {
            // A missing extra gives -1, and obtenerProductoPorId's result is checked for null on
            // the next lines.
            int id = getIntent().getIntExtra("extra_producto_id", -1);
            productoActual = dbHelper.obtenerProductoPorId(id);
            if (productoActual == null) {
                MensajesUi.mostrarYCerrar(this, R.string.producto_no_encontrado);
                return;
            }
            // Products marked with origen "api" cannot be edited here; the return also leaves the
            // preview and save buttons without listeners.
            if ("api".equals(productoActual.getOrigen())) {
                MensajesUi.mostrarYCerrar(this, R.string.error_editar_api);
                return;
            }
            cargarProducto(productoActual);
        }

        findViewById(R.id.btnVistaPrevia).setOnClickListener(v -> mostrarVistaPrevia());
        ((MaterialButton) findViewById(R.id.btnGuardarProducto))
                .setOnClickListener(v -> guardar());
    }

    private void enlazarVistas() {
        tilNombre = findViewById(R.id.tilNombre);
        tilDescripcion = findViewById(R.id.tilDescripcion);
        tilPrecio = findViewById(R.id.tilPrecio);
        tilCategoria = findViewById(R.id.tilCategoria);
        tilStock = findViewById(R.id.tilStock);
        tilImagenUrl = findViewById(R.id.tilImagenUrl);
        tilImagenLocal = findViewById(R.id.tilImagenLocal);
        etNombre = findViewById(R.id.etNombre);
        etDescripcion = findViewById(R.id.etDescripcion);
        etPrecio = findViewById(R.id.etPrecio);
        etCategoria = findViewById(R.id.etCategoria);
        etStock = findViewById(R.id.etStock);
        etImagenUrl = findViewById(R.id.etImagenUrl);
        etImagenLocal = findViewById(R.id.etImagenLocal);
        imgVistaPrevia = findViewById(R.id.imgVistaPrevia);
    }

    private void configurarCategorias() {
        // Categorías base + las ya usadas en la BD, sin repetidos (catálogo).
        Set<String> categorias = new LinkedHashSet<>(Arrays.asList(CATEGORIAS_BASE));
        // Matching is an exact, case-sensitive string comparison, so a stored "hogar" appears as
        // its own entry next to the base "Hogar".
        categorias.addAll(dbHelper.listarCategorias());
        List<String> lista = new ArrayList<>(categorias);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, lista);
        etCategoria.setAdapter(adapter);
    }

    private void cargarProducto(Producto p) {
        etNombre.setText(p.getNombre());
        etDescripcion.setText(p.getDescripcion());
        etPrecio.setText(String.valueOf(p.getPrecio()));
        // Passing false sets the text without filtering, so loading an existing category does not
        // pop up the suggestion dropdown.
        etCategoria.setText(p.getCategoria(), false);
        etStock.setText(String.valueOf(p.getStock()));
        etImagenUrl.setText(p.getImagenUrl());
        etImagenLocal.setText(p.getImagenLocal());
        CargadorImagenes.cargar(imgVistaPrevia, p);
    }

    /** Vista previa con la imagen indicada en el formulario (URL o local). */
    private void mostrarVistaPrevia() {
        // A throwaway product holding only the two image fields from the form; nothing is saved,
        // so the preview works in both modes without touching productoActual.
        Producto preview = new Producto();
        preview.setImagenUrl(texto(etImagenUrl));
        preview.setImagenLocal(texto(etImagenLocal));
        CargadorImagenes.cargar(imgVistaPrevia, preview);
    }

    private void guardar() {
        if (!validar()) return;

        Producto p = modoEditar ? productoActual : new Producto();
        p.setNombre(texto(etNombre));
        p.setDescripcion(texto(etDescripcion));
        // Safe to parse here because validar already parsed the same normalised text; a comma is
        // taken as the decimal separator, so "12,50" is stored as 12.5.
        p.setPrecio(Double.parseDouble(texto(etPrecio).replace(",", ".")));
        p.setCategoria(texto(etCategoria));
        p.setStock(Integer.parseInt(texto(etStock)));
        p.setImagenUrl(texto(etImagenUrl));
        p.setImagenLocal(texto(etImagenLocal));
        // New products are tagged "local"; in edit mode the loaded origen stays, and it was
        // already checked not to be "api".
        if (!modoEditar) p.setOrigen("local");
        // The comparison binds tighter than the conditional, so edit mode uses
        // actualizarProducto's boolean directly and create mode succeeds when insertarProducto
        // returns an id greater than zero.
        if (modoEditar ? dbHelper.actualizarProducto(p) : dbHelper.insertarProducto(p) > 0) {
            MensajesUi.mostrarYCerrar(this, modoEditar
                    ? R.string.producto_actualizado : R.string.producto_creado);
        } else {
            MensajesUi.mostrarLargo(this, R.string.error_sqlite);
        }
    }

    private boolean validar() {
        // Clears old messages first so a field fixed since the last attempt no longer shows its
        // error.
        limpiarErrores();
        boolean valido = true;

        // texto trims, so a name made only of spaces counts as empty.
        if (TextUtils.isEmpty(texto(etNombre))) {
            tilNombre.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (TextUtils.isEmpty(texto(etDescripcion))) {
            tilDescripcion.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        if (TextUtils.isEmpty(texto(etCategoria))) {
            tilCategoria.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        }
        String precio = texto(etPrecio).replace(",", ".");
        if (TextUtils.isEmpty(precio)) {
            tilPrecio.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        } else {
            try {
                // Zero and negative prices are sent to the same catch as unparseable text, so "0",
                // "-3" and "abc" all get error_precio_invalido.
                if (Double.parseDouble(precio) <= 0)
                    throw new NumberFormatException();
            } catch (NumberFormatException e) {
                tilPrecio.setError(getString(R.string.error_precio_invalido));
                valido = false;
            }
        }
        String stock = texto(etStock);
        if (TextUtils.isEmpty(stock)) {
            tilStock.setError(getString(R.string.error_campo_obligatorio));
            valido = false;
        } else if (stock.contains(".") || stock.contains(",")) {
            tilStock.setError(getString(R.string.error_stock_entero));
            valido = false;
        } else {
            try {
                // Zero stock is accepted; only negatives like "-2" get the negative-stock message.
                if (Integer.parseInt(stock) < 0) {
                    tilStock.setError(getString(R.string.error_stock_negativo));
                    valido = false;
                }
            } catch (NumberFormatException e) {
                tilStock.setError(getString(R.string.error_stock_entero));
                valido = false;
            }
        }
        return valido;
    }

    private void limpiarErrores() {
        tilNombre.setError(null);
        tilDescripcion.setError(null);
        tilPrecio.setError(null);
        tilCategoria.setError(null);
        tilStock.setError(null);
        // The two image fields are optional and validar never sets their errors; clearing them
        // here keeps every layout in a known state.
        tilImagenUrl.setError(null);
        tilImagenLocal.setError(null);
    }

    private String texto(TextInputEditText campo) {
        // A null Editable becomes "", and surrounding spaces are dropped, so the rest of the form
        // never sees null or padded text.
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }

    private String texto(AutoCompleteTextView campo) {
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }
}
