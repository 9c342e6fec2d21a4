package com.tellatro.solvex_commerce.utils;

import com.tellatro.solvex_commerce.model.ItemCarrito;
import com.tellatro.solvex_commerce.model.Producto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

/**
 * Utilidades de formato y precio. Calcula tax (IGV) en {@link BigDecimal} con redondeo a
 * dos decimales para evitar pérdidas de precisión propias de {@code double}.
 */
public final class Utilidades {

    public static final BigDecimal TASA_IGV = new BigDecimal("0.18");

    private static final RoundingMode REDONDEO = RoundingMode.HALF_UP;

    private static final int DECIMALES = 2;

    /**
     * The formatters are immutable and thread-safe, so they are shared. fechaAhora writes the
     * format that formatearFecha parses.
     */
    private static final DateTimeFormatter FECHA_ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FECHA_VISIBLE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private Utilidades() {
    }

    /** Crea un monto monetario con dos decimales y redondeo estable. */
    public static BigDecimal dinero(double monto) {
        // valueOf goes through Double.toString, so 2.345 rounds HALF_UP to 2.35 instead of
        // following its binary expansion.
        return BigDecimal.valueOf(monto).setScale(DECIMALES, REDONDEO);
    }

    /** Multiplica el precio unitario por la cantidad pedida en la línea. */
    public static BigDecimal subtotalLinea(double precioUnitario, int cantidad) {
        // The unit price is rounded before multiplying: 10.005 becomes 10.01, and 10.01 × 3 =
        // 30.03.
        return dinero(precioUnitario)
                .multiply(BigDecimal.valueOf(cantidad))
                .setScale(DECIMALES, REDONDEO);
    }

    public static BigDecimal igvDe(BigDecimal subtotal) {
        // IGV is rounded once on the whole subtotal, not per line: 33.33 × 0.18 = 5.9994, which
        // rounds to 6.00.
        return subtotal.multiply(TASA_IGV).setScale(DECIMALES, REDONDEO);
    }

    public static BigDecimal totalDe(BigDecimal subtotal) {
        // Adds the already rounded IGV, so the total always equals the shown subtotal plus IGV:
        // 33.33 + 6.00 = 39.33.
        return subtotal.add(igvDe(subtotal));
    }

    /** Calcula subtotal, IGV y total de los ítems del carrito. */
    public static ResumenImportes resumir(List<ItemCarrito> items) {
        // Starts at scale 2, so a null or empty list yields 0.00 rather than 0. Items without a
        // product are skipped.
        BigDecimal subtotal = BigDecimal.ZERO.setScale(DECIMALES, REDONDEO);
        if (items != null) {
            for (ItemCarrito item : items) {
                if (item.getProducto() == null) {
                    continue;
                }
                subtotal = subtotal.add(
                        subtotalLinea(item.getProducto().getPrecio(), item.getCantidad()));
            }
        }
        return new ResumenImportes(subtotal, igvDe(subtotal), totalDe(subtotal));
    }

    /** Formatea montos como moneda con la localidad es-PE. */
    public static String formatearPrecio(BigDecimal monto) {
        // A fresh instance is made per call because NumberFormat is not thread-safe.
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-PE"))
                .format(monto);
    }

    public static String formatearPrecio(double monto) {
        return formatearPrecio(dinero(monto));
    }

    public static boolean tieneStock(Producto producto) {
        // A null product counts as out of stock.
        return producto != null && producto.getStock() > 0;
    }

    /** Fecha y hora actual en formato yyyy-MM-dd HH:mm:ss. */
    public static String fechaAhora() {
        return LocalDateTime.now().format(FECHA_ISO);
    }

    /** Convierte la marca temporal técnica al formato dd/MM/yyyy HH:mm. */
    public static String formatearFecha(String fechaIso) {
        if (fechaIso == null || fechaIso.trim().isEmpty()) {
            return "";
        }
        try {
            // The text is trimmed before parsing. If parsing fails, the untrimmed original is
            // returned.
            return LocalDateTime.parse(fechaIso.trim(), FECHA_ISO).format(FECHA_VISIBLE);
        } catch (DateTimeParseException ignorado) {
            // Se conserva el texto original si no tiene el formato esperado.
            return fechaIso;
        }
    }

    /** Agrupa subtotal, IGV y total de una orden. */
    public static final class ResumenImportes {
        public final BigDecimal subtotal;
        public final BigDecimal igv;
        public final BigDecimal total;

        public ResumenImportes(BigDecimal subtotal, BigDecimal igv, BigDecimal total) {
            this.subtotal = subtotal;
            this.igv = igv;
            this.total = total;
        }
    }
}
