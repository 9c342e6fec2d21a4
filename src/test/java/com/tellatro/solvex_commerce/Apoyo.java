/*
 * Static helpers shared by the Robolectric tests: ctx and db reach the test application and a
 * DBHelper built on it, entrar puts a seeded account into Sesion, and the rest open screens, run
 * the paused main looper and read what ended up on screen. Actions that post work (clic, abrir,
 * aceptarDialogo) idle the looper themselves, while escribir does not.
 */
package com.tellatro.solvex_commerce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.model.Usuario;
import com.tellatro.solvex_commerce.utils.Sesion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Pasos comunes de las pruebas: sesión, espera del hilo principal, textos en pantalla. */
final class Apoyo {

    private Apoyo() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static DBHelper db() {
        return new DBHelper(ctx());
    }

    /**
     * Looks the account up by login, saves it as the session user and returns it so tests can use
     * its id.
     */
    static Usuario entrar(String login) {
        Usuario u = db().obtenerUsuarioPorLogin(login);
        Sesion.guardar(ctx(), u);
        return u;
    }

    /** Red activa con INTERNET, como un equipo conectado. */
    static void conRed() {
        // Gives the active network the INTERNET capability, so code that checks connectivity sees
        // the device as online.
        ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacidades);
    }

    /**
     * Runs every task already queued on the main looper, which Robolectric does not run on its
     * own.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs the delayed tasks that fall due in that
     * span.
     */
    static void avanzar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Procesa el hilo principal hasta que se cumpla la condición (trabajo en otros hilos o red). */
    static void esperar(BooleanSupplier condicion) {
        // Gives up after 8 seconds of real time; the looper is idled before each check so results
        // posted back can land, and the 20 ms sleep gives worker threads time to progress between
        // checks.
        long limite = System.currentTimeMillis() + 8000;
        while (true) {
            idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("La condición no se cumplió a tiempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void clic(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void escribir(Activity a, int id, String valor) {
        ((TextView) a.findViewById(id)).setText(valor);
    }

    /** Último aviso flotante de MensajesUi, o el Toast si la pantalla ya se cerraba. */
    static String aviso(Activity a) {
        // The floating notice is found by its tag inside the content view; if none is attached,
        // the latest Toast text is used instead, and String.valueOf turns the absence of any Toast
        // into the text "null".
        View aviso = a.findViewById(android.R.id.content).findViewWithTag("aviso_solvex");
        if (aviso != null) {
            return ((TextView) aviso.findViewById(R.id.txtToastMensaje)).getText().toString();
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup takes the screen through create, start and resume and makes it visible; idling
        // afterwards runs the work it posted.
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T abrir(Class<T> clase) {
        return abrir(clase, new Intent(ctx(), clase));
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be an androidx AlertDialog
     * for the cast to hold.
     */
    static void aceptarDialogo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each call removes the next queued Intent, so successive calls walk through them in order and
     * return null once none is left.
     */
    static Intent siguiente(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
