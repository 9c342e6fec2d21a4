/*
 * Shows messages as a floating notice pinned to the top of the current activity's content view, or
 * as a Toast when there is no live activity or content view. The public methods pick a short or
 * long duration and an optional action button, and all lead to mostrarEnPantalla. It keeps at most
 * one notice on screen by tagging it and replacing any earlier one. Each notice animates in,
 * closes itself after a delay, and can be dismissed by a tap or an upward swipe, with quitarAviso
 * running the exit animation and the removal.
 */
package com.tellatro.solvex_commerce.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tellatro.solvex_commerce.R;

public final class MensajesUi {

    private static final String TAG_AVISO = "aviso_solvex";
    /**
     * How long a notice stays up; the long value also sets how long mostrarYCerrar waits before
     * finishing the activity.
     */
    private static final long DURACION_CORTA_MS = 2800L;
    private static final long DURACION_LARGA_MS = 4200L;

    private MensajesUi() {
    }

    public static void mostrar(Context context, @StringRes int mensajeRes) {
        mostrar(context, context.getString(mensajeRes), false);
    }

    public static void mostrarLargo(Context context, @StringRes int mensajeRes) {
        mostrar(context, context.getString(mensajeRes), true);
    }

    public static void mostrar(Context context, CharSequence mensaje) {
        mostrar(context, mensaje, false);
    }

    public static void mostrarLargo(Context context, CharSequence mensaje) {
        mostrar(context, mensaje, true);
    }

    /**
     * Finishes the activity after DURACION_LARGA_MS so the notice can be read. The finish is
     * skipped if the activity is already finishing or destroyed by then. Without a content view,
     * it finishes at once.
     */
    public static void mostrarYCerrar(Activity activity, @StringRes int mensajeRes) {
        mostrar(activity, activity.getString(mensajeRes), true);
        View raiz = activity.findViewById(android.R.id.content);
        if (raiz == null) {
            activity.finish();
            return;
        }
        raiz.postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }, DURACION_LARGA_MS);
    }

    public static void snackbarConAccion(View ancla, CharSequence mensaje,
                                         @StringRes int accionRes, View.OnClickListener accion) {
        // If no Activity lies behind the anchor's context, the action is dropped and only a long
        // Toast with the text appears.
        Activity activity = actividadDe(ancla.getContext());
        if (activity == null) {
            mostrar(ancla.getContext(), mensaje, true);
            return;
        }
        mostrarEnPantalla(activity, mensaje, true, accionRes, accion);
    }

    private static void mostrar(Context context, CharSequence mensaje, boolean largo) {
        Activity activity = actividadDe(context);
        // A finishing or destroyed activity gets an application-context Toast instead of a view
        // added to a window that is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Toast.makeText(context.getApplicationContext(), mensaje,
                    largo ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        mostrarEnPantalla(activity, mensaje, largo, 0, null);
    }

    private static void mostrarEnPantalla(Activity activity, CharSequence mensaje, boolean largo,
                                          @StringRes int accionRes,
                                          View.OnClickListener accion) {
        ViewGroup raiz = activity.findViewById(android.R.id.content);
        if (raiz == null) {
            Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
            return;
        }

        View anterior = raiz.findViewWithTag(TAG_AVISO);
        // The replaced notice may still have an auto-close posted, but when that fires,
        // quitarAviso returns early because the removed view has no parent.
        if (anterior != null) {
            anterior.animate().cancel();
            raiz.removeView(anterior);
        }

        // Inflated against raiz but not attached, so that addView below can attach it with its own
        // FrameLayout params.
        View aviso = LayoutInflater.from(activity).inflate(R.layout.aviso_flotante, raiz, false);
        aviso.setTag(TAG_AVISO);

        TextView txtMensaje = aviso.findViewById(R.id.txtToastMensaje);
        txtMensaje.setText(mensaje);

        TextView btnAccion = aviso.findViewById(R.id.btnAvisoAccion);
        View.OnClickListener accionFinal = null;
        // The button is shown only when both a label and a listener are given. Otherwise
        // accionFinal stays null and any tap simply closes the notice.
        if (accionRes != 0 && accion != null) {
            btnAccion.setVisibility(View.VISIBLE);
            btnAccion.setText(accionRes);
            accionFinal = accion;
        }

        int margenH = activity.getResources().getDimensionPixelSize(R.dimen.toast_margin_horizontal);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        raiz.addView(aviso, params);

        // Se recalcula tras el layout porque los insets pueden no estar disponibles aún
        Runnable colocar = () -> {
            if (aviso.getParent() == null) {
                return;
            }
            int extra = activity.getResources().getDimensionPixelSize(R.dimen.toast_margin_top);
            int top = margenSuperiorAviso(activity, raiz, extra);
            params.setMargins(margenH, top, margenH, 0);
            aviso.setLayoutParams(params);
        };
        // Runs once now for a first position, then again after the next layout pass, when the
        // screen location of raiz is known. The parent check skips it if the notice is already
        // gone.
        colocar.run();
        raiz.post(colocar);

        aviso.setAlpha(0f);
        // Starts 72dp higher, transparent and at 96% scale, then moves into place over 420 ms with
        // a mild overshoot.
        aviso.setTranslationY(-dp(activity, 72));
        aviso.setScaleX(0.96f);
        aviso.setScaleY(0.96f);
        aviso.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(420L)
                .setInterpolator(new OvershootInterpolator(0.55f))
                .start();

        long espera = largo ? DURACION_LARGA_MS : DURACION_CORTA_MS;
        Runnable cerrar = () -> quitarAviso(raiz, aviso);
        habilitarGestos(aviso, btnAccion, accionFinal, cerrar);
        // The auto-close is posted on the notice view itself, so the gesture handler can cancel it
        // with removeCallbacks(cerrar) on the same view.
        aviso.postDelayed(cerrar, espera);
    }

    // Deslizar hacia arriba descarta el aviso; un toque lo cierra o ejecuta la acción
    private static void habilitarGestos(View aviso, View btnAccion,
                                        View.OnClickListener accionFinal, Runnable cerrar) {
        aviso.setOnTouchListener(new View.OnTouchListener() {
            private float inicioY;
            private boolean arrastrando;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        inicioY = event.getRawY();
                        arrastrando = false;
                        // Stops parent views from intercepting the rest of the gesture once it
                        // starts on the notice.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getRawY() - inicioY;
                        // A drag counts only after more than 8 px upward, and downward movement
                        // never moves the view. Alpha follows the drag: at dy = -100 it is 1 - 0.5
                        // = 0.5, and it never drops below 0.3.
                        if (dy < -8f) {
                            arrastrando = true;
                        }
                        if (arrastrando && dy < 0) {
                            v.setTranslationY(dy);
                            v.setAlpha(Math.max(0.3f, 1f + dy / 200f));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release more than 28dp above the start dismisses the notice. A shorter
                        // drag snaps back over 180 ms and leaves the timer running. A cancel
                        // without a drag does nothing.
                        if (arrastrando && v.getTranslationY() < -dp(v.getContext(), 28)) {
                            v.removeCallbacks(cerrar);
                            quitarAviso((ViewGroup) v.getParent(), v);
                        } else if (arrastrando) {
                            v.animate().translationY(0f).alpha(1f).setDuration(180L)
                                    .setInterpolator(new DecelerateInterpolator()).start();
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // When the action button is visible under the finger, its listener
                            // runs before the notice closes; a tap anywhere else just closes it.
                            if (accionFinal != null && tocaHijo(btnAccion, event)) {
                                v.removeCallbacks(cerrar);
                                accionFinal.onClick(btnAccion);
                                quitarAviso((ViewGroup) v.getParent(), v);
                            } else {
                                v.removeCallbacks(cerrar);
                                quitarAviso((ViewGroup) v.getParent(), v);
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Compares raw screen coordinates with the child's on-screen bounds, edges included. For a
     * button at x 40 with width 100, a raw x of 140 hits and 141 misses.
     */
    private static boolean tocaHijo(View hijo, MotionEvent event) {
        if (hijo.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        hijo.getLocationOnScreen(loc);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= loc[0] && x <= loc[0] + hijo.getWidth()
                && y >= loc[1] && y <= loc[1] + hijo.getHeight();
    }

    /**
     * Returns early once the view is detached, so a second close request after removal does
     * nothing.
     */
    private static void quitarAviso(ViewGroup raiz, View aviso) {
        if (aviso.getParent() == null) {
            return;
        }
        aviso.animate().cancel();
        aviso.animate()
                .alpha(0f)
                .translationY(-dp(aviso.getContext(), 56))
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(220L)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // The parent is checked again because a replacing notice may already have
                    // removed this view during the animation.
                    if (aviso.getParent() == raiz) {
                        raiz.removeView(aviso);
                    }
                })
                .start();
    }

    /**
     * Uses the status-bar inset from the window insets, falling back to the system dimension. With
     * an inset of 72 px and raiz at y 0, 0 < 36, so the margin is 72 plus the extra; with raiz at
     * y 72, only the extra is used.
     */
    private static int margenSuperiorAviso(Activity activity, View raiz, int margenExtra) {
        int[] loc = new int[2];
        raiz.getLocationOnScreen(loc);
        int inset = insetSuperior(activity.getWindow().getDecorView());
        if (inset <= 0) {
            inset = alturaBarraEstado(activity);
        }
        // Solo se suma la barra de estado si el contenido se dibuja debajo de ella
        if (loc[1] < inset / 2) {
            return inset + margenExtra;
        }
        return margenExtra;
    }

    private static int insetSuperior(View root) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets == null) {
            return 0;
        }
        return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    }

    private static int alturaBarraEstado(Context context) {
        // Looks up the platform status_bar_height dimension by name; if it is not found, 28dp is
        // used.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return (int) dp(context, 28);
    }

    /**
     * Converts dp to pixels with the display density; 72dp at density 2.75 is 198 px.
     */
    private static float dp(Context context, int value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Walks down the base contexts of ContextWrapper layers until it finds an Activity. An
     * application context leads to a base that is not a wrapper, so the loop ends and null is
     * returned.
     */
    private static Activity actividadDe(Context context) {
        Context actual = context;
        while (actual instanceof ContextWrapper) {
            if (actual instanceof Activity) {
                return (Activity) actual;
            }
            actual = ((ContextWrapper) actual).getBaseContext();
        }
        return null;
    }
}
