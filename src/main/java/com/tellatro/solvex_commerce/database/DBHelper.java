/*
 * Owns the app's single SQLite database: it creates the tables for users, one-time codes,
 * products, cart lines, sales and sale lines, seeds them from a JSON asset and built-in lists, and
 * serves every query and write the screens need. Public methods open a connection through
 * getReadableDatabase or getWritableDatabase, turn cursor rows into model objects through the
 * cursorA* helpers, and report failures as small integer codes rather than exceptions. Cart and
 * purchase methods read product stock before they write. confirmarCompraSimulada runs its checks,
 * inserts, stock decrements and cart clear inside one transaction. Passwords are stored only as
 * PBKDF2 strings built by hashPassword and checked by passwordCoincide.
 */
package com.tellatro.solvex_commerce.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.tellatro.solvex_commerce.BuildConfig;
import com.tellatro.solvex_commerce.model.DetalleVenta;
import com.tellatro.solvex_commerce.model.DiaVenta;
import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;
import com.tellatro.solvex_commerce.model.ProductoVendido;
import com.tellatro.solvex_commerce.model.SemillaDatos;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.model.Venta;
import com.tellatro.solvex_commerce.utils.Constantes;
import com.tellatro.solvex_commerce.utils.SemillaJson;
import com.tellatro.solvex_commerce.utils.Utilidades;

import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

//CRUD sqlite y api
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the old version. Each block in
     * onUpgrade is keyed to the version that introduced it, so a new schema change needs both a
     * bump here and a new oldVersion < N block.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * PBKDF2 work factor written into every new hash. Stored hashes carry their own count, so
     * changing this affects only hashes made afterwards, and older ones still verify.
     */
    private static final int ITERACIONES_PASSWORD = 120_000;
    /**
     * File name of the database; a different name starts from an empty database that onCreate
     * builds and seeds.
     */
    private static final String DATABASE_NAME = "solvex_commerce.db";

    /** Contexto de aplicación para leer assets (JSON). */
    private final Context appContext;

    /**
     * Both the helper and the JSON seed loader keep the application context, so a passed Activity
     * is not held by this object.
     */
    public DBHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Foreign keys are switched on for every connection here, before onCreate, onUpgrade or
        // onOpen run, so the CASCADE and RESTRICT clauses below are enforced; SQLite leaves them
        // off unless asked.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // usuario is UNIQUE, which is what makes a repeated login raise SQLiteConstraintException
        // in registrarCliente, insertarUsuario and actualizarUsuario; email carries no such
        // constraint in this table.
        db.execSQL("CREATE TABLE usuarios (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nombre TEXT NOT NULL, " +
                "usuario TEXT NOT NULL UNIQUE, " +
                "password TEXT NOT NULL, " +
                "rol TEXT NOT NULL, " +
                "email TEXT" +
                ")");

        // One-time codes keyed by email and tipo; expira_ms is an absolute epoch-millisecond
        // deadline set by guardarOtp, and id_usuario has no foreign key, which is why
        // eliminarUsuario deletes these rows itself.
        db.execSQL("CREATE TABLE otp_codigos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "email TEXT NOT NULL, " +
                "codigo TEXT NOT NULL, " +
                "tipo TEXT NOT NULL, " +
                "expira_ms INTEGER NOT NULL, " +
                "id_usuario INTEGER" +
                ")");

        // origen separates rows created in the app ('local') from rows synced by
        // guardarProductosApi ('api'); api_id is what a later sync uses to find an existing 'api'
        // row.
        db.execSQL("CREATE TABLE productos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nombre TEXT NOT NULL, " +
                "descripcion TEXT, " +
                "precio REAL NOT NULL, " +
                "categoria TEXT NOT NULL, " +
                "imagen_url TEXT, " +
                "imagen_local TEXT, " +
                "stock INTEGER NOT NULL DEFAULT 0, " +
                "origen TEXT NOT NULL DEFAULT 'local', " +
                "api_id INTEGER" +
                ")");

        // UNIQUE(id_usuario, id_producto) allows one line per product per user, so
        // agregarAlCarrito adds to the existing quantity instead of inserting. Deleting a product
        // cascades its cart lines away, while deleting a user who still has cart lines is refused,
        // which is why eliminarUsuario clears the cart first.
        db.execSQL("CREATE TABLE carrito (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_producto INTEGER NOT NULL, " +
                "id_usuario INTEGER NOT NULL, " +
                "cantidad INTEGER NOT NULL, " +
                "subtotal REAL NOT NULL, " +
                "UNIQUE(id_usuario, id_producto), " +
                "FOREIGN KEY(id_producto) REFERENCES productos(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(id_usuario) REFERENCES usuarios(id) ON DELETE RESTRICT" +
                ")");

        // Amounts are REAL snapshots taken at purchase time; listarTotalesUltimosDias expects
        // fecha to begin with a yyyy-MM-dd date, because it matches that prefix with LIKE.
        db.execSQL("CREATE TABLE ventas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_usuario INTEGER NOT NULL, " +
                "fecha TEXT NOT NULL, " +
                "subtotal REAL NOT NULL, " +
                "igv REAL NOT NULL, " +
                "total REAL NOT NULL, " +
                "estado TEXT NOT NULL, " +
                "FOREIGN KEY(id_usuario) REFERENCES usuarios(id) ON DELETE RESTRICT" +
                ")");

        // Sale lines go away with their sale, but a product referenced by any sale line cannot be
        // deleted; eliminarProducto reports that refusal as -1.
        db.execSQL("CREATE TABLE detalle_venta (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_venta INTEGER NOT NULL, " +
                "id_producto INTEGER NOT NULL, " +
                "cantidad INTEGER NOT NULL, " +
                "precio REAL NOT NULL, " +
                "subtotal REAL NOT NULL, " +
                "FOREIGN KEY(id_venta) REFERENCES ventas(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(id_producto) REFERENCES productos(id) ON DELETE RESTRICT" +
                ")");

        // The JSON asset seeds first. The built-in product and user lists then act only if their
        // tables are still empty, for example when the asset could not be loaded. The principal
        // administrator is added last, unless a row already has its email or login.
        sembrarDesdeJsonSiVacio(db);
        sembrarProductosSiVacio(db);
        sembrarUsuariosSiVacio(db);
        asegurarAdminKevin(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onOpen runs on every open, so repeating the seeding here refills users or products if
        // those tables were emptied later, and the demo email backfill touches only the admin and
        // cliente logins when they lack an email. It is skipped on read-only connections because
        // every step may write.
        if (!db.isReadOnly()) {
            sembrarDesdeJsonSiVacio(db);
            sembrarUsuariosSiVacio(db);
            asegurarEmailsDemo(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a database at version 1 runs every block below in order up to the
        // current version, and one at version 4 runs only the last.
        if (oldVersion < 2) {
            // ALTER TABLE ADD COLUMN fails when the column is already there, so the error is
            // swallowed to let the rest of the upgrade continue.
            try {
                db.execSQL("ALTER TABLE usuarios ADD COLUMN email TEXT");
            } catch (SQLiteException ignored) {
                // columna ya existe
            }
            // Same definition as in onCreate; IF NOT EXISTS keeps this step harmless when the
            // table is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS otp_codigos (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "email TEXT NOT NULL, " +
                    "codigo TEXT NOT NULL, " +
                    "tipo TEXT NOT NULL, " +
                    "expira_ms INTEGER NOT NULL, " +
                    "id_usuario INTEGER" +
                    ")");
        }
        if (oldVersion < 3) {
            asegurarEmailsDemo(db);
        }
        if (oldVersion < 4) {
            asegurarAdminKevin(db);
        }
        // The filter selects every row whose password does not start with the pbkdf2$ prefix, and
        // the % wildcard matches the rest of the value. Rows that are already hashed are left
        // alone, so running this again changes nothing.
        if (oldVersion < 5) {
            // Las contraseñas guardadas en texto plano pasan a PBKDF2 con sal.
            try (Cursor cursor = db.query("usuarios", new String[]{"id", "password"},
                    "password NOT LIKE ?", new String[]{"pbkdf2$%"}, null, null, null)) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // hashPassword receives the plain text read from the row and returns a value
                    // that starts with pbkdf2$, so the filter above skips that row from then on.
                    values.put("password", hashPassword(cursor.getString(1)));
                    db.update("usuarios", values, "id = ?", new String[]{cursor.getString(0)});
                }
            }
        }
        // Gives an upgraded database whose users table is empty the default accounts.
        sembrarUsuariosSiVacio(db);
    }

    /* ---------- PRODUCTOS (CRUD) ---------- */

    public List<Producto> listarProductos(String busqueda, String categoria) {
        // A null origen adds no origin filter, so both local and API products come back.
        return consultarProductos(busqueda, categoria, null);
    }

    public List<Producto> listarProductosLocales() {
        return consultarProductos(null, null, "local");
    }

    /**
     * Builds the WHERE clause from optional filters, starting with 1=1 so each one can be appended
     * with AND, and binds every value as an argument. Example: busqueda ' mesa ' and categoria
     * 'Hogar' give 'nombre LIKE ? AND categoria = ?' with the arguments '%mesa%' and 'Hogar'.
     * Blank values and the category 'Todas' (in any case) add no filter.
     */
    private List<Producto> consultarProductos(String busqueda, String categoria, String origen) {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();

        if (busqueda != null && !busqueda.trim().isEmpty()) {
            where.append(" AND nombre LIKE ?");
            args.add("%" + busqueda.trim() + "%");
        }
        if (categoria != null && !categoria.trim().isEmpty() && !"Todas".equalsIgnoreCase(categoria.trim())) {
            where.append(" AND categoria = ?");
            args.add(categoria.trim());
        }
        if (origen != null && !origen.trim().isEmpty()) {
            where.append(" AND origen = ?");
            args.add(origen.trim());
        }

        List<Producto> productos = new ArrayList<>();
        // Results are sorted by name without regard to case; an empty result is an empty list,
        // never null.
        try (Cursor cursor = db.query(
                "productos",
                null,
                where.toString(),
                args.toArray(new String[0]),
                null,
                null,
                "nombre COLLATE NOCASE ASC")) {
            while (cursor.moveToNext()) {
                productos.add(cursorAProducto(cursor));
            }
        }
        return productos;
    }

    /**
     * Opens a readable connection and delegates to the private overload, which transaction code
     * calls with its own connection.
     */
    public Producto obtenerProductoPorId(int id) {
        return obtenerProductoPorId(getReadableDatabase(), id);
    }

    /**
     * Returns null when no row has the id.
     */
    private Producto obtenerProductoPorId(SQLiteDatabase db, int id) {
        try (Cursor cursor = db.query(
                "productos",
                null,
                "id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorAProducto(cursor);
        }
    }

    public List<String> listarCategorias() {
        SQLiteDatabase db = getReadableDatabase();
        List<String> categorias = new ArrayList<>();
        String where = "categoria IS NOT NULL AND categoria <> ''";
        // The true flag makes this a SELECT DISTINCT, so each non-empty category appears once,
        // sorted without regard to case, across both local and API products.
        try (Cursor cursor = db.query(
                true,
                "productos",
                new String[]{"categoria"},
                where,
                null,
                null,
                null,
                "categoria COLLATE NOCASE ASC",
                null)) {
            while (cursor.moveToNext()) {
                categorias.add(cursor.getString(cursor.getColumnIndexOrThrow("categoria")));
            }
        }
        return categorias;
    }

    // Insertar o actualizar productos desde api
    public int guardarProductosApi(List<Producto> remotos) {
        if (remotos == null || remotos.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        int guardados = 0;
        db.beginTransaction();
        try {
            for (Producto remoto : remotos) {
                if (remoto == null || remoto.getApiId() == null) {
                    continue;
                }
                // Set before the lookup and the write, so valuesDeProducto stores the row as 'api'
                // and obtenerProductoPorApiId can find it on the next sync.
                remoto.setOrigen("api");
                Producto existente = obtenerProductoPorApiId(db, remoto.getApiId());
                if (existente == null) {
                    // A new remote product with stock below 1 gets Constantes.STOCK_API_DEFECTO,
                    // so it can still be added to a cart.
                    if (remoto.getStock() < 1) {
                        remoto.setStock(Constantes.STOCK_API_DEFECTO);
                    }
                    long newId = db.insertOrThrow(
                            "productos",
                            null,
                            valuesDeProducto(remoto));
                    remoto.setId((int) newId);
                } else {
                    // An existing row keeps its local id and its current stock, and the remote
                    // stock is discarded, so a sync does not undo stock already used by purchases;
                    // every other column is overwritten with the remote values.
                    remoto.setId(existente.getId());
                    remoto.setStock(existente.getStock());
                    db.update(
                            "productos",
                            valuesDeProducto(remoto),
                            "id = ?",
                            new String[]{String.valueOf(existente.getId())});
                }
                guardados++;
            }
            // Reached only when every entry was written; endTransaction then commits, and without
            // this mark it rolls back.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The finally block still runs, so the transaction is rolled back before -1 is
            // returned.
            return -1;
        } finally {
            db.endTransaction();
        }
        return guardados;
    }

    /**
     * Matches only rows whose origen is 'api', so a local product that carries the same api_id is
     * never picked up and overwritten.
     */
    private Producto obtenerProductoPorApiId(SQLiteDatabase db, int apiId) {
        String where = "api_id = ? AND origen = ?";
        try (Cursor cursor = db.query(
                "productos",
                null,
                where,
                new String[]{String.valueOf(apiId), "api"},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorAProducto(cursor);
        }
    }

    /* ---------- USUARIOS ---------- */

    public Usuario autenticar(String usuario, String password) {
        // Looks up by trimmed login, which is unique, so at most one row is checked. The password
        // is used as given, without trimming. Null inputs or a wrong password return null.
        if (usuario == null || password == null) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        String selection = "usuario = ?";
        try (Cursor cursor = db.query(
                "usuarios",
                null,
                selection,
                new String[]{usuario.trim()},
                null,
                null,
                null)) {
            return usuarioConPassword(cursor, password);
        }
    }

    /**
     * The email is trimmed and lowercased, the same way the write methods store it. Email is not
     * unique, so usuarioConPassword returns the first matching row whose hash matches the
     * password.
     */
    public Usuario autenticarPorEmail(String email, String password) {
        if (email == null || password == null || email.trim().isEmpty()) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(
                "usuarios",
                null,
                "email = ?",
                new String[]{email.trim().toLowerCase()},
                null,
                null,
                null)) {
            return usuarioConPassword(cursor, password);
        }
    }

    /** Primera fila del cursor cuya contraseña guardada (PBKDF2) corresponde a la dada. */
    private Usuario usuarioConPassword(Cursor cursor, String password) {
        // The cursor must still be before its first row; each row's stored hash is checked in
        // turn, and an empty cursor gives null.
        while (cursor.moveToNext()) {
            if (passwordCoincide(password, cursor.getString(cursor.getColumnIndexOrThrow("password")))) {
                return cursorAUsuario(cursor);
            }
        }
        return null;
    }

    /** "pbkdf2$iteraciones$sal$hash", con sal aleatoria y Base64. */
    private static String hashPassword(String password) {
        // A new 16-byte random salt on every call means hashing the same password twice gives
        // different strings. Stored values can therefore be compared only through
        // passwordCoincide, never by string equality.
        byte[] sal = new byte[16];
        new SecureRandom().nextBytes(sal);
        return "pbkdf2$" + ITERACIONES_PASSWORD + "$" + Base64.encodeToString(sal, Base64.NO_WRAP)
                + "$" + Base64.encodeToString(pbkdf2(password, sal, ITERACIONES_PASSWORD), Base64.NO_WRAP);
    }

    private static boolean passwordCoincide(String password, String guardada) {
        // Splitting on a literal dollar sign must give exactly four parts led by pbkdf2, otherwise
        // the stored value is rejected. Base64 output never contains '$', so the salt and hash
        // fields cannot split further. The iteration count is read from the stored string, not
        // from the constant.
        String[] partes = guardada == null ? new String[0] : guardada.split("\\$");
        if (partes.length != 4 || !"pbkdf2".equals(partes[0])) {
            return false;
        }
        byte[] calculado = pbkdf2(password, Base64.decode(partes[2], Base64.NO_WRAP),
                Integer.parseInt(partes[1]));
        // MessageDigest.isEqual compares the full arrays and returns true only when the lengths
        // and every byte match.
        return MessageDigest.isEqual(Base64.decode(partes[3], Base64.NO_WRAP), calculado);
    }

    /**
     * Derives 256 bits (32 bytes) from the password, salt and iteration count. The same inputs
     * always give the same bytes, which is what lets passwordCoincide recompute and compare. A
     * missing algorithm is rethrown as an unchecked IllegalStateException.
     */
    private static byte[] pbkdf2(String password, byte[] sal, int iteraciones) {
        try {
            // HmacSHA1: el que Android ofrece desde minSdk 24.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), sal, iteraciones, 256))
                    .getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails, for example when nombre, precio or
     * categoria is null and a NOT NULL column rejects it.
     */
    public long insertarProducto(Producto producto) {
        try {
            return getWritableDatabase().insertOrThrow(
                    "productos",
                    null,
                    valuesDeProducto(producto));
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /**
     * Rewrites every column from the object, including stock and origen, on the row with its id;
     * false means no row had that id or the update failed.
     */
    public boolean actualizarProducto(Producto producto) {
        try {
            int filas = getWritableDatabase().update(
                    "productos",
                    valuesDeProducto(producto),
                    "id = ?",
                    new String[]{String.valueOf(producto.getId())});
            return filas > 0;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Returns 1 when deleted, 0 when no such id exists, -1 when a foreign key refuses the delete
     * because the product appears in a sale line, and -2 for any other SQLite error. The
     * constraint catch must come first because SQLiteConstraintException is a subclass of
     * SQLiteException. Cart lines for the product are removed by the cascade.
     */
    public int eliminarProducto(int id) {
        try {
            int filas = getWritableDatabase().delete(
                    "productos",
                    "id = ?",
                    new String[]{String.valueOf(id)});
            return filas > 0 ? 1 : 0;
        } catch (SQLiteConstraintException e) {
            return -1;
        } catch (SQLiteException e) {
            return -2;
        }
    }

    public Usuario obtenerUsuarioPorLogin(String login) {
        // A blank login returns null without a query; unlike autenticar, no password is checked
        // here.
        if (login == null || login.trim().isEmpty()) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query(
                "usuarios",
                null,
                "usuario = ?",
                new String[]{login.trim()},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorAUsuario(cursor);
        }
    }

    /* ---------- CARRITO (CRUD) ---------- */

    // Devuelve 1 si ok, 0 producto no existe, -1 sin stock, -2 mas de stock, -3 error BD, -4 datos invalidos
    public int agregarAlCarrito(int idUsuario, int idProducto, int cantidadAgregar) {
        if (idUsuario <= 0 || cantidadAgregar < 1) {
            return -4;
        }
        Producto producto = obtenerProductoPorId(idProducto);
        if (producto == null) {
            return 0;
        }
        if (producto.getStock() <= 0) {
            return -1;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            ItemCarrito existente = obtenerItemCarrito(db, idUsuario, idProducto);
            int cantidadFinal = cantidadAgregar;
            if (existente != null) {
                cantidadFinal = existente.getCantidad() + cantidadAgregar;
            }
            if (cantidadFinal > producto.getStock()) {
                return -2;
            }

            ContentValues values = new ContentValues();
            values.put("id_usuario", idUsuario);
            values.put("id_producto", idProducto);
            values.put("cantidad", cantidadFinal);
            // The subtotal is computed from the current price and the whole new quantity, not
            // added to the old subtotal, so the line always matches price times cantidad.
            values.put("subtotal",
                    Utilidades.subtotalLinea(producto.getPrecio(), cantidadFinal).doubleValue());

            // With no existing line a new row is inserted. The UNIQUE pair would reject a second
            // row for the same product, so repeated adds must go through the update below.
            if (existente == null) {
                long inserted = db.insertOrThrow("carrito", null, values);
                return inserted > 0 ? 1 : -3;
            }
            int filas = db.update(
                    "carrito",
                    values,
                    "id = ?",
                    new String[]{String.valueOf(existente.getId())});
            return filas > 0 ? 1 : -3;
        } catch (SQLiteException e) {
            return -3;
        }
    }

    public List<ItemCarrito> listarCarritoPorUsuario(int idUsuario) {
        return listarCarritoPorUsuario(getReadableDatabase(), idUsuario);
    }

    /**
     * Joins each cart line to its product, newest line first, so lines whose product row no longer
     * exists are left out. The cart id is aliased cid because p.* also brings an id column, which
     * cursorAProducto reads as the product id. A non-positive id returns an empty list without a
     * query.
     */
    private List<ItemCarrito> listarCarritoPorUsuario(SQLiteDatabase db, int idUsuario) {
        List<ItemCarrito> items = new ArrayList<>();
        if (idUsuario <= 0) {
            return items;
        }
        String sql = "SELECT c.id AS cid, c.id_producto, c.id_usuario, c.cantidad, p.*"
                + " FROM carrito c"
                + " INNER JOIN productos p"
                + " ON c.id_producto = p.id"
                + " WHERE c.id_usuario = ?"
                + " ORDER BY c.id DESC";
        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(idUsuario)})) {
            while (cursor.moveToNext()) {
                items.add(cursorAItemCarrito(cursor));
            }
        }
        return items;
    }

    /**
     * Counts lines, not units: two of one product and one of another give 2.
     */
    public int contarLineasCarrito(int idUsuario) {
        if (idUsuario <= 0) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM carrito WHERE id_usuario = ?";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(idUsuario)})) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        }
    }

    // Devuelve 1 ok, -1 sin stock, -2 cantidad mayor a stock, -3 error, 0 item no encontrado, -4 cantidad invalida
    public int actualizarCantidadCarrito(int idItem, int idUsuario, int nuevaCantidad) {
        if (nuevaCantidad < 1) {
            return -4;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            ItemCarrito item = obtenerItemCarritoPorId(db, idItem, idUsuario);
            if (item == null) {
                return 0;
            }
            Producto producto = obtenerProductoPorId(item.getIdProducto());
            if (producto == null) {
                return 0;
            }
            if (producto.getStock() <= 0) {
                return -1;
            }
            if (nuevaCantidad > producto.getStock()) {
                return -2;
            }

            ContentValues values = new ContentValues();
            values.put("cantidad", nuevaCantidad);
            values.put("subtotal",
                    Utilidades.subtotalLinea(producto.getPrecio(), nuevaCantidad).doubleValue());

            int filas = db.update(
                    "carrito",
                    values,
                    "id = ? AND id_usuario = ?",
                    new String[]{String.valueOf(idItem), String.valueOf(idUsuario)});
            return filas > 0 ? 1 : 0;
        } catch (SQLiteException e) {
            return -3;
        }
    }

    /**
     * Same id-plus-owner condition; false when the line does not exist, belongs to someone else,
     * or the delete failed.
     */
    public boolean eliminarItemCarrito(int idItem, int idUsuario) {
        try {
            int filas = getWritableDatabase().delete(
                    "carrito",
                    "id = ? AND id_usuario = ?",
                    new String[]{String.valueOf(idItem), String.valueOf(idUsuario)});
            return filas > 0;
        } catch (SQLiteException e) {
            return false;
        }
    }

    // id de venta (mayor a 0), 0 carrito vacio, -1 stock insuficiente, -2 error, -3 usuario invalido
    public long confirmarCompraSimulada(int idUsuario) {
        // Every step below runs in one transaction on the writable connection. Any early return
        // leaves it unmarked, so endTransaction in finally rolls back whatever was already
        // inserted.
        if (idUsuario <= 0) {
            return Constantes.COMPRA_USUARIO_INVALIDO;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The cart is read through the same connection, so it sees the state inside the
            // transaction.
            List<ItemCarrito> items = listarCarritoPorUsuario(db, idUsuario);
            if (items.isEmpty()) {
                return Constantes.COMPRA_CARRITO_VACIO;
            }
            // The first pass checks every line against a fresh product read before anything is
            // written, so an empty cart, a missing product or a short stock leaves no sale behind.
            for (ItemCarrito item : items) {
                Producto producto = obtenerProductoPorId(db, item.getIdProducto());
                if (producto == null || item.getProducto() == null) {
                    return Constantes.COMPRA_ERROR_SQLITE;
                }
                if (item.getCantidad() < 1 || item.getCantidad() > producto.getStock()) {
                    return Constantes.COMPRA_STOCK_INSUFICIENTE;
                }
            }

            // Totals are computed by Utilidades.resumir from the joined items, so they use current
            // product prices rather than the subtotals stored in carrito.
            Utilidades.ResumenImportes resumen = Utilidades.resumir(items);
            ContentValues ventaValues = new ContentValues();
            ventaValues.put("id_usuario", idUsuario);
            ventaValues.put("fecha", Utilidades.fechaAhora());
            ventaValues.put("subtotal", resumen.subtotal.doubleValue());
            ventaValues.put("igv", resumen.igv.doubleValue());
            ventaValues.put("total", resumen.total.doubleValue());
            // The purchase is simulated: the sale is recorded as paid directly, with no payment
            // step.
            ventaValues.put("estado", "PAGADA");

            long idVenta = db.insertOrThrow("ventas", null, ventaValues);
            if (idVenta <= 0) {
                return Constantes.COMPRA_ERROR_SQLITE;
            }

            // The second pass writes one sale line per cart line, recording the price and subtotal
            // as they stand now, so later price edits do not change past sales.
            for (ItemCarrito item : items) {
                Producto producto = item.getProducto();
                BigDecimal subtotalLinea = Utilidades.subtotalLinea(producto.getPrecio(), item.getCantidad());
                ContentValues detalleValues = new ContentValues();
                detalleValues.put("id_venta", idVenta);
                detalleValues.put("id_producto", item.getIdProducto());
                detalleValues.put("cantidad", item.getCantidad());
                detalleValues.put("precio",
                        Utilidades.dinero(producto.getPrecio()).doubleValue());
                detalleValues.put("subtotal", subtotalLinea.doubleValue());
                long idDetalle = db.insertOrThrow("detalle_venta", null, detalleValues);
                if (idDetalle <= 0) {
                    return Constantes.COMPRA_ERROR_SQLITE;
                }

                ContentValues stockValues = new ContentValues();
                stockValues.put("stock",
                        producto.getStock() - item.getCantidad());
                // The stock >= cantidad condition makes the decrement conditional. If it matches
                // no row, the method returns insufficient stock and everything is rolled back.
                // Example: stock 3 and cantidad 2 write stock 1.
                int filas = db.update(
                        "productos",
                        stockValues,
                        "id = ? AND stock >= ?",
                        new String[]{
                                String.valueOf(item.getIdProducto()),
                                String.valueOf(item.getCantidad())});
                if (filas != 1) {
                    return Constantes.COMPRA_STOCK_INSUFICIENTE;
                }
            }

            // The cart is cleared last and inside the transaction, so a failed purchase leaves it
            // as it was.
            db.delete("carrito",
                    "id_usuario = ?",
                    new String[]{String.valueOf(idUsuario)});
            // Marking success just before returning commits the sale, its lines, the stock changes
            // and the cart clear together.
            db.setTransactionSuccessful();
            return idVenta;
        } catch (SQLiteException e) {
            return Constantes.COMPRA_ERROR_SQLITE;
        } finally {
            db.endTransaction();
        }
    }

    /* ---------- VENTAS (CRUD) ---------- */

    public Venta obtenerVentaPorId(long idVenta, Integer idUsuarioFiltro) {
        // A null or non-positive filter returns the sale whoever owns it. A positive filter adds
        // an owner check, so asking for another user's sale gives null.
        String sql = sqlVentasConCliente()
                + " WHERE v.id = ?";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(idVenta));
        if (idUsuarioFiltro != null && idUsuarioFiltro > 0) {
            sql += " AND v.id_usuario = ?";
            args.add(String.valueOf(idUsuarioFiltro));
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorAVenta(cursor);
        }
    }

    /**
     * A non-positive id returns an empty list; otherwise the user's sales come newest first by id.
     */
    public List<Venta> listarVentasDeUsuario(int idUsuario) {
        List<Venta> ventas = new ArrayList<>();
        if (idUsuario <= 0) {
            return ventas;
        }
        String sql = sqlVentasConCliente()
                + " WHERE v.id_usuario = ?"
                + " ORDER BY v.id DESC";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(idUsuario)})) {
            while (cursor.moveToNext()) {
                ventas.add(cursorAVenta(cursor));
            }
        }
        return ventas;
    }

    public List<Venta> listarVentas() {
        List<Venta> ventas = new ArrayList<>();
        // All users' sales with the customer name from the join, newest first.
        String sql = sqlVentasConCliente()
                + " ORDER BY v.id DESC";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                ventas.add(cursorAVenta(cursor));
            }
        }
        return ventas;
    }

    /* ---------- CRUD USUARIOS (rol ADMIN) ---------- */

    public List<Usuario> listarUsuarios() {
        return buscarUsuarios(null);
    }

    /**
     * A blank or null query lists everyone. Otherwise one %text% pattern is matched against name,
     * login and email without regard to case, ordered by name. Example: 'ana' matches the login
     * 'Mariana' and the name 'Ana'. Rows with a null email can still match on name or login.
     */
    public List<Usuario> buscarUsuarios(String consulta) {
        List<Usuario> usuarios = new ArrayList<>();
        final String filtro = consulta == null ? "" : consulta.trim();
        final String sql;
        final String[] args;
        if (filtro.isEmpty()) {
            sql = "SELECT * FROM usuarios"
                    + " ORDER BY nombre COLLATE NOCASE ASC";
            args = null;
        } else {
            String like = "%" + filtro + "%";
            sql = "SELECT * FROM usuarios"
                    + " WHERE nombre LIKE ? COLLATE NOCASE"
                    + " OR usuario LIKE ? COLLATE NOCASE"
                    + " OR email LIKE ? COLLATE NOCASE"
                    + " ORDER BY nombre COLLATE NOCASE ASC";
            args = new String[]{like, like, like};
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                usuarios.add(cursorAUsuario(cursor));
            }
        }
        return usuarios;
    }

    /**
     * Counts rows whose rol is exactly 'administrador'; actualizarUsuario and eliminarUsuario use
     * it to keep at least one administrator.
     */
    public int contarAdministradores() {
        String where = "rol = ?";
        return (int) DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios",
                where,
                new String[]{"administrador"});
    }

    /**
     * True when at least one sale references the user; eliminarUsuario refuses those users because
     * ventas restricts their deletion.
     */
    public boolean usuarioTieneVentas(int idUsuario) {
        return DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "ventas",
                "id_usuario = ?",
                new String[]{String.valueOf(idUsuario)}) > 0;
    }

    /**
     * Counts only rows with origen 'local', so synced API products are excluded.
     */
    public int contarProductosLocales() {
        return (int) DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "productos",
                "origen = ?",
                new String[]{"local"});
    }

    public int contarUsuarios() {
        return (int) DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios");
    }

    public int contarVentas() {
        return (int) DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "ventas");
    }

    /** Totales de venta agrupados por día (ISO yyyy-MM-dd al inicio de la fecha). */
    public List<DiaVenta> listarTotalesUltimosDias(int dias) {
        List<DiaVenta> resultado = new ArrayList<>();
        if (dias < 1) {
            return resultado;
        }
        LocalDate hoy = LocalDate.now();
        DateTimeFormatter claveFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The label uses Spanish (Peru) day abbreviations, while the key stays yyyy-MM-dd so it
        // can be matched against fecha.
        DateTimeFormatter etiquetaFmt = DateTimeFormatter.ofPattern("EEE", new Locale("es", "PE"));

        for (int i = dias - 1; i >= 0; i--) {
            LocalDate dia = hoy.minusDays(i);
            String clave = dia.format(claveFmt);
            double total = 0;
            String sql = "SELECT IFNULL(SUM(total), 0) FROM ventas"
                    + " WHERE fecha LIKE ?";
            // The pattern is the day key followed by %, so every sale whose fecha text starts with
            // that date counts toward the day.
            try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{clave + "%"})) {
                if (cursor.moveToFirst()) {
                    total = cursor.getDouble(0);
                }
            }
            String etiqueta = dia.format(etiquetaFmt);
            // The label is capitalized and cut to at most three characters; a label such as 'lun.'
            // would become 'Lun'. Labels of one character are kept as they are.
            if (etiqueta.length() > 1) {
                etiqueta = Character.toUpperCase(etiqueta.charAt(0))
                        + etiqueta.substring(1, Math.min(3, etiqueta.length()));
            }
            resultado.add(new DiaVenta(etiqueta, clave, total));
        }
        return resultado;
    }

    /**
     * Adds up units and revenue per product across all sale lines and returns the top limite by
     * units. Products never sold do not appear, because the query starts from detalle_venta. A
     * limite below 1 returns an empty list without a query.
     */
    public List<ProductoVendido> listarTopProductosVendidos(int limite) {
        List<ProductoVendido> lista = new ArrayList<>();
        if (limite < 1) {
            return lista;
        }
        String sql = "SELECT p.id, p.nombre, p.imagen_url, p.imagen_local"
                + ", IFNULL(SUM(d.cantidad), 0) AS unidades"
                + ", IFNULL(SUM(d.subtotal), 0) AS ingresos"
                + " FROM detalle_venta d"
                + " INNER JOIN productos p"
                + " ON d.id_producto = p.id"
                + " GROUP BY p.id"
                + " ORDER BY unidades DESC"
                + " LIMIT ?";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(limite)})) {
            while (cursor.moveToNext()) {
                lista.add(new ProductoVendido(
                        cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                        cursor.getString(cursor.getColumnIndexOrThrow("imagen_url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("imagen_local")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("unidades")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("ingresos"))));
            }
        }
        return lista;
    }

    /** Productos locales filtrados por nombre o categoría. */
    public List<Producto> buscarProductosLocales(String consulta) {
        final String filtro = consulta == null ? "" : consulta.trim();
        if (filtro.isEmpty()) {
            return listarProductosLocales();
        }
        List<Producto> productos = new ArrayList<>();
        String like = "%" + filtro + "%";
        String sql = "SELECT * FROM productos"
                + " WHERE origen = ? AND ("
                + "nombre LIKE ? COLLATE NOCASE OR "
                + "categoria LIKE ? COLLATE NOCASE"
                + ") ORDER BY nombre COLLATE NOCASE ASC";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[]{"local", like, like})) {
            while (cursor.moveToNext()) {
                productos.add(cursorAProducto(cursor));
            }
        }
        return productos;
    }

    /**
     * IFNULL turns the SUM over an empty table into 0.
     */
    public double sumarTotalVentas() {
        String sql = "SELECT IFNULL(SUM(total), 0) FROM ventas";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getDouble(0);
        }
    }

    /**
     * A non-positive id returns an empty list; otherwise the lines come in insertion order by id.
     */
    public List<DetalleVenta> listarDetallesDeVenta(long idVenta) {
        List<DetalleVenta> detalles = new ArrayList<>();
        if (idVenta <= 0) {
            return detalles;
        }
        // d.* supplies the sale-line columns, and only the product's display columns are added, so
        // the 'nombre' and 'categoria' read by cursorADetalleVenta are the product's.
        String sql = "SELECT d.*, p.nombre, p.categoria, p.imagen_url, p.imagen_local"
                + " FROM detalle_venta d"
                + " INNER JOIN productos p"
                + " ON d.id_producto = p.id"
                + " WHERE d.id_venta = ?"
                + " ORDER BY d.id ASC";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(idVenta)})) {
            while (cursor.moveToNext()) {
                detalles.add(cursorADetalleVenta(cursor));
            }
        }
        return detalles;
    }

    /**
     * Shared SELECT prefix that callers extend with WHERE and ORDER BY; nombre_cliente is an alias
     * so it cannot clash with a column from v.*.
     */
    private String sqlVentasConCliente() {
        return "SELECT v.*, u.nombre AS nombre_cliente"
                + " FROM ventas v"
                + " INNER JOIN usuarios u"
                + " ON v.id_usuario = u.id";
    }

    /**
     * Reads by column name. nombre_cliente is optional, so a cursor without the join still maps
     * and simply leaves the name unset.
     */
    private Venta cursorAVenta(Cursor cursor) {
        Venta venta = new Venta();
        venta.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        venta.setIdUsuario(cursor.getInt(cursor.getColumnIndexOrThrow("id_usuario")));
        venta.setFecha(cursor.getString(cursor.getColumnIndexOrThrow("fecha")));
        venta.setSubtotal(cursor.getDouble(cursor.getColumnIndexOrThrow("subtotal")));
        venta.setIgv(cursor.getDouble(cursor.getColumnIndexOrThrow("igv")));
        venta.setTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("total")));
        venta.setEstado(cursor.getString(cursor.getColumnIndexOrThrow("estado")));
        int nombreIdx = cursor.getColumnIndex("nombre_cliente");
        if (nombreIdx >= 0) {
            venta.setNombreCliente(cursor.getString(nombreIdx));
        }
        return venta;
    }

    /**
     * The product display columns are optional in the same way, so a plain detalle_venta cursor
     * also maps.
     */
    private DetalleVenta cursorADetalleVenta(Cursor cursor) {
        DetalleVenta detalle = new DetalleVenta();
        detalle.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        detalle.setIdVenta(cursor.getInt(cursor.getColumnIndexOrThrow("id_venta")));
        detalle.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("id_producto")));
        detalle.setCantidad(cursor.getInt(cursor.getColumnIndexOrThrow("cantidad")));
        detalle.setPrecio(cursor.getDouble(cursor.getColumnIndexOrThrow("precio")));
        detalle.setSubtotal(cursor.getDouble(cursor.getColumnIndexOrThrow("subtotal")));
        int nombreIdx = cursor.getColumnIndex("nombre");
        if (nombreIdx >= 0) {
            detalle.setNombreProducto(cursor.getString(nombreIdx));
        }
        int catIdx = cursor.getColumnIndex("categoria");
        if (catIdx >= 0) {
            detalle.setCategoria(cursor.getString(catIdx));
        }
        int urlIdx = cursor.getColumnIndex("imagen_url");
        if (urlIdx >= 0) {
            detalle.setImagenUrl(cursor.getString(urlIdx));
        }
        int localIdx = cursor.getColumnIndex("imagen_local");
        if (localIdx >= 0) {
            detalle.setImagenLocal(cursor.getString(localIdx));
        }
        return detalle;
    }

    /* ---------- helpers privados ---------- */

    private ItemCarrito obtenerItemCarritoPorId(SQLiteDatabase db, int idItem, int idUsuario) {
        String where = "id = ? AND id_usuario = ?";
        try (Cursor cursor = db.query(
                "carrito",
                null,
                where,
                new String[]{String.valueOf(idItem), String.valueOf(idUsuario)},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ItemCarrito item = new ItemCarrito();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.setIdUsuario(cursor.getInt(cursor.getColumnIndexOrThrow("id_usuario")));
            item.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("id_producto")));
            item.setCantidad(cursor.getInt(cursor.getColumnIndexOrThrow("cantidad")));
            item.setSubtotal(cursor.getDouble(cursor.getColumnIndexOrThrow("subtotal")));
            return item;
        }
    }

    /**
     * Expects the join from listarCarritoPorUsuario: cid is the cart id, and the product fields
     * come from p.*. The subtotal is recomputed from the product's current price rather than read
     * from carrito.
     */
    private ItemCarrito cursorAItemCarrito(Cursor cursor) {
        ItemCarrito item = new ItemCarrito();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("cid")));
        item.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("id_producto")));
        item.setIdUsuario(cursor.getInt(cursor.getColumnIndexOrThrow("id_usuario")));
        item.setCantidad(cursor.getInt(cursor.getColumnIndexOrThrow("cantidad")));
        Producto producto = cursorAProducto(cursor);
        item.setProducto(producto);
        item.setSubtotal(Utilidades.subtotalLinea(producto.getPrecio(), item.getCantidad()).doubleValue());
        return item;
    }

    /**
     * Finds the line for a user and product pair; the UNIQUE constraint allows at most one.
     */
    private ItemCarrito obtenerItemCarrito(SQLiteDatabase db, int idUsuario, int idProducto) {
        String where = "id_usuario = ? AND id_producto = ?";
        try (Cursor cursor = db.query(
                "carrito",
                null,
                where,
                new String[]{String.valueOf(idUsuario), String.valueOf(idProducto)},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ItemCarrito item = new ItemCarrito();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.setIdUsuario(cursor.getInt(cursor.getColumnIndexOrThrow("id_usuario")));
            item.setIdProducto(cursor.getInt(cursor.getColumnIndexOrThrow("id_producto")));
            item.setCantidad(cursor.getInt(cursor.getColumnIndexOrThrow("cantidad")));
            item.setSubtotal(cursor.getDouble(cursor.getColumnIndexOrThrow("subtotal")));
            return item;
        }
    }

    /**
     * Null image fields are stored as empty strings, and a null or empty origen becomes 'local'.
     * api_id is put as an explicit null when absent, so an update clears any earlier value. The id
     * is never included, so inserts get a new autoincrement id and updates never change it.
     */
    private ContentValues valuesDeProducto(Producto producto) {
        ContentValues values = new ContentValues();
        values.put("nombre", producto.getNombre());
        values.put("descripcion", producto.getDescripcion());
        values.put("precio", producto.getPrecio());
        values.put("categoria", producto.getCategoria());
        values.put("imagen_url",
                producto.getImagenUrl() == null ? "" : producto.getImagenUrl());
        values.put("imagen_local",
                producto.getImagenLocal() == null ? "" : producto.getImagenLocal());
        values.put("stock", producto.getStock());
        values.put("origen",
                producto.getOrigen() == null || producto.getOrigen().isEmpty()
                        ? "local" : producto.getOrigen());
        if (producto.getApiId() == null) {
            values.putNull("api_id");
        } else {
            values.put("api_id", producto.getApiId());
        }
        return values;
    }

    /**
     * The stored password hash is copied into the model; a missing column or a null email becomes
     * an empty string.
     */
    private Usuario cursorAUsuario(Cursor cursor) {
        Usuario usuario = new Usuario();
        usuario.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        usuario.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
        usuario.setUsuario(cursor.getString(cursor.getColumnIndexOrThrow("usuario")));
        usuario.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
        usuario.setRol(cursor.getString(cursor.getColumnIndexOrThrow("rol")));
        int emailIdx = cursor.getColumnIndex("email");
        if (emailIdx >= 0 && !cursor.isNull(emailIdx)) {
            usuario.setEmail(cursor.getString(emailIdx));
        } else {
            usuario.setEmail("");
        }
        return usuario;
    }

    /**
     * api_id is left unset on the model when the column is null.
     */
    private Producto cursorAProducto(Cursor cursor) {
        Producto producto = new Producto();
        producto.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        producto.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
        producto.setDescripcion(cursor.getString(cursor.getColumnIndexOrThrow("descripcion")));
        producto.setPrecio(cursor.getDouble(cursor.getColumnIndexOrThrow("precio")));
        producto.setCategoria(cursor.getString(cursor.getColumnIndexOrThrow("categoria")));
        producto.setImagenUrl(cursor.getString(cursor.getColumnIndexOrThrow("imagen_url")));
        producto.setImagenLocal(cursor.getString(cursor.getColumnIndexOrThrow("imagen_local")));
        producto.setStock(cursor.getInt(cursor.getColumnIndexOrThrow("stock")));
        producto.setOrigen(cursor.getString(cursor.getColumnIndexOrThrow("origen")));
        int apiIdIndex = cursor.getColumnIndexOrThrow("api_id");
        if (!cursor.isNull(apiIdIndex)) {
            producto.setApiId(cursor.getInt(apiIdIndex));
        }
        return producto;
    }

    /**
     * Built-in catalogue used only when productos is still empty after the JSON seed, which is
     * called only from onCreate. One item has stock 0 and one has an image URL that will not load,
     * so the out-of-stock and placeholder paths have something to show.
     */
    private void sembrarProductosSiVacio(SQLiteDatabase db) {
        long total = DatabaseUtils.queryNumEntries(db, "productos");
        if (total > 0) {
            return;
        }
        insertarProductoSeed(db,
                "Audífonos inalámbricos Solvex",
                "Audífonos bluetooth con estuche de carga y hasta 20 horas de autonomía. Uso diario y desplazamientos.",
                149.90,
                "Tecnología",
                "https://images.unsplash.com/photo-1505740420928-5e560c06d30e?auto=format&fit=crop&w=800&q=80",
                12);
        insertarProductoSeed(db,
                "Smartwatch Pulse",
                "Reloj inteligente con monitor de ritmo y notificaciones. Compatible con Android.",
                229.00,
                "Tecnología",
                "https://images.unsplash.com/photo-1523275335684-37898b6baf30?auto=format&fit=crop&w=800&q=80",
                8);
        insertarProductoSeed(db,
                "Lámpara de mesa Aura",
                "Lámpara de madera clara y pantalla textil. Luz cálida para escritorio o velador.",
                89.90,
                "Hogar",
                "https://images.unsplash.com/photo-1507473882602-0d92b4dd54fb?auto=format&fit=crop&w=800&q=80",
                15);
        insertarProductoSeed(db,
                "Juego de sábanas Nube",
                "Sábanas de algodón para cama de 2 plazas. Tacto suave y fácil planchado.",
                119.00,
                "Hogar",
                "https://images.unsplash.com/photo-1522771739844-6a9f6d5f14af?auto=format&fit=crop&w=800&q=80",
                0);
        insertarProductoSeed(db,
                "Chaqueta liviana Viento",
                "Chaqueta impermeable ligera, bolsillos laterales y cierre frontal. Tallas estándar.",
                179.90,
                "Moda",
                "https://images.unsplash.com/photo-1591047139829-d91aecb6caea?auto=format&fit=crop&w=800&q=80",
                6);
        insertarProductoSeed(db,
                "Zapatillas urbanas Paso",
                "Zapatillas de lona con suela de goma. Plantilla acolchada para uso diario.",
                199.00,
                "Moda",
                "https://images.unsplash.com/photo-1542291026-7eec264c27ff?auto=format&fit=crop&w=800&q=80",
                10);
        insertarProductoSeed(db,
                "Set de cuidado facial Alba",
                "Kit de tres pasos: limpieza, tónico e hidratante. Presentación de viaje.",
                64.50,
                "Belleza",
                "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=800&q=80",
                20);
        insertarProductoSeed(db,
                "Mochila de viaje Norte",
                "Mochila de 24 L con compartimento para laptop de 15 pulgadas y bolsillo frontal.",
                99.90,
                "Deportes",
                "https://images.unsplash.com/photo-1553062407-98eeb64c6a62?auto=format&fit=crop&w=800&q=80",
                4);
        insertarProductoSeed(db,
                "Botella térmica Cumbre",
                "Botella de acero 750 ml. Mantiene frío o calor. Tapa hermética.",
                45.00,
                "Deportes",
                "https://images.unsplash.com/photo-1602143407151-7111542de6e8?auto=format&fit=crop&w=800&q=80",
                18);
        insertarProductoSeed(db,
                "Soporte de celular Mesa",
                "Soporte de escritorio para revisar el catálogo. Semilla sin imagen remota válida, para probar el placeholder.",
                39.90,
                "Tecnología",
                "https://invalid.solvex.example/catalogo/sin-imagen.jpg",
                3);
    }

    /**
     * Uses plain insert, which returns -1 on failure instead of throwing, so a rejected seed row
     * is skipped without stopping database creation.
     */
    private void insertarProductoSeed(SQLiteDatabase db, String nombre, String descripcion,
                                      double precio, String categoria, String imagenUrl, int stock) {
        Producto producto = new Producto();
        producto.setNombre(nombre);
        producto.setDescripcion(descripcion);
        producto.setPrecio(precio);
        producto.setCategoria(categoria);
        producto.setImagenUrl(imagenUrl);
        producto.setImagenLocal("");
        producto.setStock(stock);
        producto.setOrigen("local");
        db.insert("productos", null, valuesDeProducto(producto));
    }

    /** Carga usuarios y productos desde el JSON de assets cuando sus tablas están vacías. */
    private void sembrarDesdeJsonSiVacio(SQLiteDatabase db) {
        boolean usuariosVacios = DatabaseUtils.queryNumEntries(db, "usuarios") == 0;
        boolean productosVacios = DatabaseUtils.queryNumEntries(db, "productos") == 0;
        if (!usuariosVacios && !productosVacios) {
            return;
        }
        SemillaDatos semilla = SemillaJson.cargarDesdeAssets(appContext);
        if (semilla == null) {
            return;
        }
        if (usuariosVacios) {
            for (SemillaDatos.SemillaUsuario u : semilla.getUsuarios()) {
                // Blank logins are skipped. A missing name falls back to the login, a missing role
                // to 'cliente', and a missing password to an empty string before hashing. Emails
                // are lowercased to match the lookups.
                if (u.getUsuario() == null || u.getUsuario().trim().isEmpty()) {
                    continue;
                }
                insertarUsuarioSeed(
                        db,
                        u.getNombre() == null ? u.getUsuario() : u.getNombre(),
                        u.getUsuario().trim(),
                        u.getPassword() == null ? "" : u.getPassword(),
                        u.getRol() == null ? "cliente" : u.getRol().trim(),
                        u.getEmail() == null ? "" : u.getEmail().trim().toLowerCase());
            }
        }
        if (productosVacios) {
            for (SemillaDatos.SemillaProducto p : semilla.getProductos()) {
                if (p.getNombre() == null || p.getNombre().trim().isEmpty()) {
                    continue;
                }
                Producto producto = new Producto();
                producto.setNombre(p.getNombre().trim());
                producto.setDescripcion(p.getDescripcion() == null ? "" : p.getDescripcion());
                producto.setPrecio(p.getPrecio());
                producto.setCategoria(p.getCategoria() == null ? "General" : p.getCategoria());
                producto.setImagenUrl(p.getImagenUrl() == null ? "" : p.getImagenUrl());
                producto.setImagenLocal(p.getImagenLocal() == null ? "" : p.getImagenLocal());
                // Negative stock becomes 0, the category defaults to 'General', and any origin
                // other than exactly 'api' becomes 'local'. apiId is never set here, so seeded
                // 'api' rows have a null api_id and obtenerProductoPorApiId does not match them.
                producto.setStock(Math.max(0, p.getStock()));
                String origen = "api".equals(p.getOrigen())
                        ? "api" : "local";
                producto.setOrigen(origen);
                db.insert("productos", null, valuesDeProducto(producto));
            }
        }
    }

    /**
     * Adds the principal administrator unless a user already has its email or login, so running it
     * again changes nothing; the password comes from BuildConfig at build time.
     */
    private void asegurarAdminKevin(SQLiteDatabase db) {
        if (existeEmailEnDb(db, "principal@solvex.example")
                || existeUsuarioEnDb(db, "adminprincipal")) {
            return;
        }
        insertarUsuarioSeed(db,
                "Administrador Principal",
                "adminprincipal",
                BuildConfig.ADMIN_PRINCIPAL_PASSWORD,
                "administrador",
                "principal@solvex.example");
    }

    /**
     * Takes the connection explicitly because it runs during onCreate and onUpgrade, where calling
     * getReadableDatabase would reopen the database recursively and fail.
     */
    private boolean existeEmailEnDb(SQLiteDatabase db, String email) {
        return DatabaseUtils.queryNumEntries(db, "usuarios",
                "email = ?",
                new String[]{email.trim().toLowerCase()}) > 0;
    }

    private boolean existeUsuarioEnDb(SQLiteDatabase db, String usuario) {
        return DatabaseUtils.queryNumEntries(db, "usuarios",
                "usuario = ?",
                new String[]{usuario.trim()}) > 0;
    }

    /**
     * Fallback accounts for an empty users table: the principal administrator plus one demo
     * administrator and one demo client, each hashed on insert.
     */
    private void sembrarUsuariosSiVacio(SQLiteDatabase db) {
        long total = DatabaseUtils.queryNumEntries(db, "usuarios");
        if (total > 0) {
            return;
        }
        insertarUsuarioSeed(db,
                "Administrador Principal",
                "adminprincipal",
                BuildConfig.ADMIN_PRINCIPAL_PASSWORD,
                "administrador",
                "principal@solvex.example");
        insertarUsuarioSeed(db, "Administrador Solvex", "admin", "admin123",
                "administrador", "admin@solvex.example");
        insertarUsuarioSeed(db, "Cliente Solvex", "cliente", "cliente123",
                "cliente", "cliente@solvex.example");
    }

    /**
     * Backfills emails for the 'admin' and 'cliente' logins only, and only when their email is
     * null or blank, so an email already set is never overwritten; with no matching row each
     * update does nothing.
     */
    private void asegurarEmailsDemo(SQLiteDatabase db) {
        ContentValues admin = new ContentValues();
        admin.put("email", "admin@solvex.example");
        db.update(
                "usuarios",
                admin,
                "usuario = ? AND (email IS NULL OR TRIM(email) = '')",
                new String[]{"admin"});

        ContentValues cliente = new ContentValues();
        cliente.put("email", "cliente@solvex.example");
        db.update(
                "usuarios",
                cliente,
                "usuario = ? AND (email IS NULL OR TRIM(email) = '')",
                new String[]{"cliente"});
    }

    /**
     * Hashes the password before storing. Plain insert means a duplicate login is skipped without
     * an exception.
     */
    private void insertarUsuarioSeed(SQLiteDatabase db, String nombre, String usuario,
                                     String password, String rol, String email) {
        ContentValues values = new ContentValues();
        values.put("nombre", nombre);
        values.put("usuario", usuario);
        values.put("password", hashPassword(password));
        values.put("rol", rol);
        values.put("email", email == null ? "" : email.trim());
        db.insert("usuarios", null, values);
    }

    /** Registro desde la app (rol cliente). */
    public long registrarCliente(String nombre, String usuario, String password, String email) {
        ContentValues values = new ContentValues();
        values.put("nombre", nombre.trim());
        values.put("usuario", usuario.trim());
        values.put("password", hashPassword(password));
        values.put("rol", "cliente");
        values.put("email", email.trim().toLowerCase());
        try {
            return getWritableDatabase().insertOrThrow(
                    "usuarios", null, values);
        } catch (SQLiteConstraintException e) {
            return -2;
        } catch (SQLiteException e) {
            return -1;
        }
    }

    // Inserta usuario con rol elegido, -2 si usuario o email ya existe, -1 error BD, -3 rol invalido
    public long insertarUsuario(String nombre, String usuario, String password,
                                 String email, String rol) {
        // The role must be exactly 'administrador' or 'cliente'; this is checked before any
        // hashing or database access.
        if (!"administrador".equals(rol) && !"cliente".equals(rol)) {
            return -3;
        }
        ContentValues values = new ContentValues();
        values.put("nombre", nombre.trim());
        values.put("usuario", usuario.trim());
        values.put("password", hashPassword(password));
        values.put("rol", rol);
        values.put("email", email.trim().toLowerCase());
        try {
            return getWritableDatabase().insertOrThrow(
                    "usuarios", null, values);
        } catch (SQLiteConstraintException e) {
            return -2;
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /**
     * Actualiza usuario. Contraseña vacía no cambia la actual.
     * @return 1 ok, 0 no existe, -2 usuario o email duplicado, -3 último admin, -4 rol inválido, -1 error BD
     */
    public int actualizarUsuario(int id, String nombre, String usuario,
                                  String passwordNueva, String email, String rol) {
        // Demoting the last administrator is refused before anything is written. Example: with one
        // administrator, changing its rol to 'cliente' returns -3, and with two it succeeds. A
        // blank new password keeps the stored hash, because the password column is then left out
        // of the values.
        if (!"administrador".equals(rol) && !"cliente".equals(rol)) {
            return -4;
        }
        Usuario actual = obtenerUsuarioPorId(id);
        if (actual == null) {
            return 0;
        }
        if ("administrador".equals(actual.getRol())
                && "cliente".equals(rol)
                && contarAdministradores() <= 1) {
            return -3;
        }

        ContentValues values = new ContentValues();
        values.put("nombre", nombre.trim());
        values.put("usuario", usuario.trim());
        values.put("email", email.trim().toLowerCase());
        values.put("rol", rol);
        if (passwordNueva != null && !passwordNueva.trim().isEmpty()) {
            values.put("password", hashPassword(passwordNueva));
        }
        try {
            int filas = getWritableDatabase().update(
                    "usuarios",
                    values,
                    "id = ?",
                    new String[]{String.valueOf(id)});
            // 0 here means the row was gone by the time of the update, even though the earlier
            // lookup found it.
            return filas > 0 ? 1 : 0;
        } catch (SQLiteConstraintException e) {
            return -2;
        } catch (SQLiteException e) {
            return -1;
        }
    }

    // Elimina usuario, libera carrito u otp, 1 ok, 0 no existe, -2 tiene ventas, -3 ultimo admin, -4 propia sesion, -1 error
    public int eliminarUsuario(int id, int idSesionActual) {
        // Checks run in order: own session, existence, last administrator, sales history. Cart
        // lines are deleted first because carrito restricts user deletion, and OTP rows because
        // they have no cascade. Only then is the user row removed.
        if (id == idSesionActual) {
            return -4;
        }
        Usuario actual = obtenerUsuarioPorId(id);
        if (actual == null) {
            return 0;
        }
        if ("administrador".equals(actual.getRol()) && contarAdministradores() <= 1) {
            return -3;
        }
        if (usuarioTieneVentas(id)) {
            return -2;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("carrito",
                    "id_usuario = ?",
                    new String[]{String.valueOf(id)});
            db.delete("otp_codigos",
                    "id_usuario = ?",
                    new String[]{String.valueOf(id)});
            int filas = db.delete("usuarios",
                    "id = ?",
                    new String[]{String.valueOf(id)});
            return filas > 0 ? 1 : 0;
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /**
     * For edits: true only if a different row already uses the login, so a user who keeps their
     * own login passes.
     */
    public boolean existeUsuarioDeOtro(int idUsuario, String usuario) {
        return DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios",
                "usuario = ? AND id <> ?",
                new String[]{usuario.trim(), String.valueOf(idUsuario)}) > 0;
    }

    /**
     * Stores the email trimmed and lowercased; false when no row has the id or the update failed.
     */
    public boolean actualizarEmailUsuario(int idUsuario, String email) {
        ContentValues values = new ContentValues();
        values.put("email", email.trim().toLowerCase());
        try {
            int filas = getWritableDatabase().update(
                    "usuarios",
                    values,
                    "id = ?",
                    new String[]{String.valueOf(idUsuario)});
            return filas > 0;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Exact match on the trimmed login; usuario must be non-null.
     */
    public boolean existeUsuario(String usuario) {
        return DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios",
                "usuario = ?",
                new String[]{usuario.trim()}) > 0;
    }

    /**
     * A blank or null email counts as not taken; otherwise the match is made on the trimmed,
     * lowercased form.
     */
    public boolean existeEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        return DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios",
                "email = ?",
                new String[]{email.trim().toLowerCase()}) > 0;
    }

    /**
     * Same as existeEmail but ignores the user's own row, so keeping one's own email passes.
     */
    public boolean existeEmailDeOtro(int idUsuario, String email) {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        return DatabaseUtils.queryNumEntries(
                getReadableDatabase(),
                "usuarios",
                "email = ? AND id <> ?",
                new String[]{email.trim().toLowerCase(), String.valueOf(idUsuario)}) > 0;
    }

    public Usuario obtenerUsuarioPorId(int id) {
        try (Cursor cursor = getReadableDatabase().query(
                "usuarios",
                null,
                "id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorAUsuario(cursor);
        }
    }

    /**
     * Deletes any earlier code for the same email and type, so only one code is live per pair,
     * then stores the new one with a deadline of now plus Constantes.OTP_VALIDEZ_MS. Returns the
     * code on success or null if the insert failed; the code itself is supplied by the caller.
     */
    public String guardarOtp(String email, String codigo, String tipo, Integer idUsuario) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("otp_codigos",
                "email = ? AND tipo = ?",
                new String[]{email.trim().toLowerCase(), tipo});

        ContentValues values = new ContentValues();
        values.put("email", email.trim().toLowerCase());
        values.put("codigo", codigo);
        values.put("tipo", tipo);
        values.put("expira_ms", System.currentTimeMillis() + Constantes.OTP_VALIDEZ_MS);
        if (idUsuario == null) {
            values.putNull("id_usuario");
        } else {
            values.put("id_usuario", idUsuario.intValue());
        }
        long id = db.insert("otp_codigos", null, values);
        return id > 0 ? codigo : null;
    }

    // Valida OTP con caducidad 10 min, 1 ok, 0 codigo incorrecto, -1 expirado o inexistente
    public int validarOtp(String email, String codigo, String tipo) {
        // Reads only the newest row for the email and type. Expiry is checked before the code, so
        // an expired code returns -1 even when it matches. The stored code must equal the trimmed
        // input exactly, and codigo must be non-null. On success every code for the pair is
        // deleted, so a code cannot validate twice. Example: with a deadline of T, a check at T+1
        // returns -1.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM otp_codigos"
                + " WHERE email = ? AND tipo = ? ORDER BY id DESC LIMIT 1";
        try (Cursor cursor = db.rawQuery(sql, new String[]{email.trim().toLowerCase(), tipo})) {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            long expira = cursor.getLong(cursor.getColumnIndexOrThrow("expira_ms"));
            if (System.currentTimeMillis() > expira) {
                return -1;
            }
            String guardado = cursor.getString(cursor.getColumnIndexOrThrow("codigo"));
            if (guardado == null || !guardado.equals(codigo.trim())) {
                return 0;
            }
            getWritableDatabase().delete("otp_codigos",
                    "email = ? AND tipo = ?",
                    new String[]{email.trim().toLowerCase(), tipo});
            return 1;
        }
    }
}
