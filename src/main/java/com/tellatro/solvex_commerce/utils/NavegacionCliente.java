/*
 * Sets up the shopper screens. aplicarBarrasClaras makes the window draw edge to edge behind white
 * system bars, and aplicarMargenSistema pads the header and bottom bar by the bar insets.
 * configurar routes bottom navigation taps to the home, cart and history screens. actualizarBadges
 * shows the cart line count on the header badge and on the cart item; the count uses
 * Sesion.resolverIdCliente, so it follows the stored session.
 */
package com.tellatro.solvex_commerce.utils;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.activity.CarritoActivity;
import com.tellatro.solvex_commerce.activity.ClienteMainActivity;
import com.tellatro.solvex_commerce.activity.HistorialActivity;
import com.tellatro.solvex_commerce.database.DBHelper;

/**
 * Barra inferior común a todas las pantallas de la experiencia compra.
 */
public final class NavegacionCliente {

    private NavegacionCliente() {
    }

    public static void aplicarBarrasClaras(AppCompatActivity activity) {
        Window ventana = activity.getWindow();
        // Lets content extend under the status and navigation bars, which is why
        // aplicarMargenSistema must add the bar sizes back as padding.
        WindowCompat.setDecorFitsSystemWindows(ventana, false);

        int blanco = ContextCompat.getColor(activity, R.color.white);
        ventana.setStatusBarColor(blanco);
        ventana.setNavigationBarColor(blanco);

        WindowInsetsControllerCompat controlador =
                WindowCompat.getInsetsController(ventana, ventana.getDecorView());
        // Light appearance switches the bar icons to dark so they stay visible on the white bars
        // set above.
        controlador.setAppearanceLightStatusBars(true);
        controlador.setAppearanceLightNavigationBars(true);
    }

    /**
     * Recorta el header y el bottom nav con los insets del sistema.
     * Evita solapamiento con la barra de estado en todos los modos de navegación.
     */
    public static void aplicarMargenSistema(AppCompatActivity activity, View headerRaiz, View barraInferior) {
        // The listener sits on the activity's content root, so both views are padded from one
        // inset dispatch; either view may be null and is then skipped.
        View contenido = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contenido, (vista, insets) -> {
            Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            if (headerRaiz != null) {
                // Only the top padding is replaced, keeping the header's other padding; a 24 px
                // status bar gives the header a top padding of 24.
                headerRaiz.setPadding(
                        headerRaiz.getPaddingLeft(),
                        barras.top,
                        headerRaiz.getPaddingRight(),
                        headerRaiz.getPaddingBottom()
                );
            }

            if (barraInferior != null) {
                barraInferior.setPadding(
                        barraInferior.getPaddingLeft(),
                        barraInferior.getPaddingTop(),
                        barraInferior.getPaddingRight(),
                        barras.bottom
                );
            }

            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Asks for a new dispatch so the listener runs even if insets were already applied before
        // it was set.
        ViewCompat.requestApplyInsets(contenido);
    }

    public static void configurar(AppCompatActivity activity, int itemSeleccionado) {
        BottomNavigationView nav = activity.findViewById(R.id.navCliente);
        if (nav == null) {
            return;
        }

        nav.setItemActiveIndicatorEnabled(false);
        nav.setItemIconTintList(ContextCompat.getColorStateList(activity, R.color.solvex_nav_item));

        // Marks the current screen's item; an id not in the menu leaves the selection as it is.
        MenuItem actual = nav.getMenu().findItem(itemSeleccionado);
        if (actual != null) {
            actual.setChecked(true);
        }

        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Tapping the item of the screen already shown starts nothing but keeps it selected.
            if (id == itemSeleccionado) {
                return true;
            }
            if (id == R.id.nav_inicio) {
                Intent intent = new Intent(activity, ClienteMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing home screen in the back stack,
                // finishing the screens above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                return true;
            }
            if (id == R.id.nav_carrito) {
                activity.startActivity(new Intent(activity, CarritoActivity.class));
                return true;
            }
            if (id == R.id.nav_historial) {
                Intent intent = new Intent(activity, HistorialActivity.class);
                // An administrator session opens the history with an extra flag; clients open it
                // without one.
                if (Sesion.esAdministrador(activity)) {
                    intent.putExtra("extra_historial_admin", true);
                }
                activity.startActivity(intent);
                return true;
            }
            return false;
        });
    }

    /**
     * Actualiza badge en el nav Compras y en el header (ícono carrito).
     */
    public static void actualizarBadges(AppCompatActivity activity, DBHelper dbHelper, TextView badgeHeader) {
        BottomNavigationView nav = activity.findViewById(R.id.navCliente);
        // An administrator resolves to -1 and a missing demo account to 0, so both skip the
        // database count and show no badge; a client with id 7 and 3 cart lines gets 3.
        int idUsuario = Sesion.resolverIdCliente(activity, dbHelper);
        int cantidad = idUsuario > 0 ? dbHelper.contarLineasCarrito(idUsuario) : 0;

        // The header badge is updated before the nav check, so it still works on screens without
        // the bottom bar.
        if (badgeHeader != null) {
            if (cantidad > 0) {
                badgeHeader.setVisibility(View.VISIBLE);
                badgeHeader.setText(String.valueOf(cantidad));
            } else {
                badgeHeader.setVisibility(View.GONE);
            }
        }

        if (nav == null) {
            return;
        }

        if (cantidad > 0) {
            BadgeDrawable badge = nav.getOrCreateBadge(R.id.nav_carrito);
            badge.setVisible(true);
            badge.setNumber(cantidad);
            badge.setBackgroundColor(ContextCompat.getColor(activity, R.color.solvex_copper));
            badge.setBadgeTextColor(ContextCompat.getColor(activity, R.color.white));
        } else {
            // Removing the badge rather than hiding it means a later count creates it again with
            // the copper styling set above.
            nav.removeBadge(R.id.nav_carrito);
        }
    }
}
