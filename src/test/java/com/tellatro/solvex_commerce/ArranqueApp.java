/*
 * Interactive driver that runs the whole app inside Robolectric as if on a phone: main runs the
 * single JUnit test, which marks the network as online, launches the manifest's launcher activity,
 * taps past the welcome screens and then reads commands from standard input. It keeps its own back
 * stack of ActivityControllers in pila; after every 100 ms step of simulated time, esperar pushes
 * any activities the top screen started and pops the ones that are finishing, so every command
 * acts on the current top screen. ver prints the visible texts, fields and menu items and saves a
 * numbered PNG.
 */
package com.tellatro.solvex_commerce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Anfitrión de la app en esta máquina (Robolectric hace de equipo Android): abre la actividad
 * MAIN/LAUNCHER del manifiesto en un equipo con red, pasa la bienvenida y la carga como un usuario,
 * muestra los textos de la pantalla y guarda su PNG en target/. Después lee órdenes de la entrada
 * estándar: ver | toca TEXTO_O_ID | escribe ID TEXTO | espera MS | atras | salir.
 * No contiene lógica de la app: solo toca vistas y hace avanzar el tiempo del equipo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-hdpi")
public class ArranqueApp {

    /**
     * The head of the deque is the screen in front; only abrir and esperar push or pop, and lower
     * entries are paused rather than destroyed.
     */
    private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
    /**
     * Counts screenshots, so the first PNG gets number 1.
     */
    private int capturas;

    public static void main(String[] args) {
        // Como en un equipo Android: Retrofit entrega sus respuestas en el hilo principal.
        System.setProperty("java.vm.name", "Dalvik");
        // The exit code is 0 only if the whole session, run as one test, ended without failure.
        System.exit(JUnitCore.runClasses(ArranqueApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        // Same network setup as a connected device: the active network gets the INTERNET
        // capability.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities red = ShadowNetworkCapabilities.newInstance();
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), red);

        // Resolves the launcher activity declared in the manifest and takes the first match, then
        // makes the Intent explicit so abrir can load the class by its name.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(lanzador, 0).get(0);
        abrir(lanzador.setClassName(info.activityInfo.packageName, info.activityInfo.name));

        // Bienvenida: Continuar hasta salir del carrusel; la carga pasa sola al catálogo.
        Activity bienvenida = actual();
        while (actual() == bienvenida) {
            tocar("btnContinuar");
        }
        // 3.5 seconds of device time let the loading screen move on to the catalogue by itself
        // before the first snapshot.
        esperar(3500);
        ver();

        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        System.out.print("> ");
        System.out.flush();
        // Commands are trimmed, and the session ends on "salir" or at end of input.
        while ((linea = entrada.readLine()) != null && !linea.trim().equals("salir")) {
            ejecutar(linea.trim());
            System.out.print("> ");
            System.out.flush();
        }
    }

    private void ejecutar(String orden) throws Exception {
        // At most three parts, so the text given to escribe keeps its inner spaces, e.g. "escribe
        // etNombre Taza Solvex" yields the id etNombre and the text "Taza Solvex"; toca takes
        // everything after "toca " for the same reason.
        String[] partes = orden.split("\\s+", 3);
        switch (partes[0]) {
            case "ver":
                esperar(100);
                ver();
                break;
            case "toca":
                tocar(orden.substring(5).trim());
                esperar(1500);
                ver();
                break;
            case "escribe":
                View campo = buscarPorId(actual().getWindow().getDecorView(), partes[1]);
                // Any TextView, EditText included, accepts the text, and an escribe with no text
                // clears the field.
                if (campo instanceof TextView) {
                    ((TextView) campo).setText(partes.length > 2 ? partes[2] : "");
                } else {
                    System.out.println("No hay campo " + partes[1]);
                }
                esperar(300);
                break;
            case "espera":
                esperar(Long.parseLong(partes[1]));
                ver();
                break;
            // Back goes through the OnBackPressedDispatcher so callbacks registered by the screen
            // run; a screen that finishes as a result is popped by esperar.
            case "atras":
                ((androidx.activity.ComponentActivity) actual()).getOnBackPressedDispatcher().onBackPressed();
                esperar(500);
                ver();
                break;
            case "":
                break;
            default:
                System.out.println("Órdenes: ver | toca TEXTO_O_ID | escribe ID TEXTO | espera MS | atras | salir");
        }
    }

    private Activity actual() {
        // The stack is not empty once the launcher screen has been opened, because esperar always
        // keeps one entry and CLEAR_TASK pushes a new screen after emptying it.
        return pila.peek().get();
    }

    private void abrir(Intent intent) throws ClassNotFoundException {
        // Follows the launch flags: FLAG_ACTIVITY_CLEAR_TASK destroys the whole stack;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the same class, destroying
        // everything above it and handing it the new Intent; otherwise the current screen is
        // paused and a freshly set-up one is pushed.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!pila.isEmpty()) {
                pila.pop().pause().stop().destroy();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Iteration starts at the head, so the instance reused is the one closest to the
            // current screen.
            for (ActivityController<? extends Activity> c : pila) {
                if (c.get().getClass() == clase) {
                    while (pila.peek() != c) {
                        pila.pop().pause().stop().destroy();
                    }
                    c.newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!pila.isEmpty()) {
            pila.peek().pause();
        }
        pila.push(Robolectric.buildActivity(clase, intent).setup());
    }

    /** Hace correr el reloj del equipo y atiende lo que la app abrió o cerró mientras tanto. */
    private void esperar(long ms) throws Exception {
        // Steps of 100 ms from t = 0 up to ms, so esperar(3500) runs 36 steps, or 3.6 seconds of
        // device time; the 20 ms real sleep gives network and worker threads time to deliver their
        // results.
        for (long t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent siguiente;
            // Each pushed screen becomes the new top, so an activity it starts in turn is picked
            // up in the same pass.
            while (!pila.isEmpty() && (siguiente = shadowOf(actual()).getNextStartedActivity()) != null) {
                abrir(siguiente);
            }
            // Finishing screens are popped and the one below is resumed, but the last remaining
            // screen is never removed.
            while (pila.size() > 1 && actual().isFinishing()) {
                pila.pop().pause().stop().destroy();
                pila.peek().resume();
            }
        }
    }

    private void tocar(String objetivo) throws Exception {
        // A showing dialog is searched first because it covers the screen, then the activity, and
        // then toolbar menu titles, which are not ordinary views.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View vista = null;
        if (dialogo != null && dialogo.isShowing()) {
            vista = buscar(dialogo.getWindow().getDecorView(), objetivo);
        }
        if (vista == null) {
            vista = buscar(actual().getWindow().getDecorView(), objetivo);
        }
        if (vista == null && tocarMenu(actual().getWindow().getDecorView(), objetivo)) {
            esperar(100);
            return;
        }
        if (vista == null) {
            System.out.println("No se encontró \"" + objetivo + "\" en pantalla");
            return;
        }
        // Como un dedo: lleva la vista a la parte visible de sus contenedores y la toca en su centro,
        // a través de la ventana que la muestra; cada vista decide como en un equipo.
        vista.requestRectangleOnScreen(new Rect(0, 0, vista.getWidth(), vista.getHeight()), true);
        // Idling lets the scroll take effect before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] pos = new int[2];
        vista.getLocationInWindow(pos);
        // The centre is in window coordinates, matching the root view the events are sent to; e.g.
        // a view at (40, 600) sized 280 by 48 is touched at (180, 624).
        float x = pos[0] + vista.getWidth() / 2f;
        float y = pos[1] + vista.getHeight() / 2f;
        long inicio = SystemClock.uptimeMillis();
        for (int accion : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the same down time, so together they form a single tap from press
            // to release.
            MotionEvent evento = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x, y, 0);
            evento.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            vista.getRootView().dispatchTouchEvent(evento);
            evento.recycle();
        }
        esperar(100);
    }

    /** Ítems de menú de las barras de herramientas, incluso los del menú desplegable. */
    private boolean tocarMenu(View vista, String titulo) {
        // Depth-first over the view tree: the first toolbar item whose title matches, ignoring
        // case, is triggered through performIdentifierAction, which also reaches items kept in the
        // overflow menu.
        if (vista instanceof Toolbar) {
            android.view.Menu menu = ((Toolbar) vista).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (titulo.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                    return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                }
            }
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                if (tocarMenu(((ViewGroup) vista).getChildAt(i), titulo)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View buscar(View vista, String objetivo) {
        // Preference order: a shown view whose resource id name equals the target, then a
        // clickable text, then any text.
        View porId = buscarPorId(vista, objetivo);
        if (porId != null) {
            return porId;
        }
        // Un botón con ese texto gana a un título o etiqueta que diga lo mismo.
        View boton = buscarPorTexto(vista, objetivo, true);
        return boton != null ? boton : buscarPorTexto(vista, objetivo, false);
    }

    private View buscarPorId(View raiz, String nombre) {
        // getIdentifier returns 0 for an unknown name, which gives null, and a view that is not
        // shown counts as absent too.
        int id = raiz.getResources().getIdentifier(nombre, "id", raiz.getContext().getPackageName());
        View vista = id == 0 ? null : raiz.findViewById(id);
        return vista != null && vista.isShown() ? vista : null;
    }

    private View buscarPorTexto(View vista, String texto, boolean soloBotones) {
        // A hidden view is skipped together with its whole subtree.
        if (!vista.isShown()) {
            return null;
        }
        // EditText is excluded so that a field whose typed text equals the target is not mistaken
        // for a button; the label is trimmed and compared ignoring case.
        if (vista instanceof TextView && !(vista instanceof EditText) && (!soloBotones || vista.isClickable())
                && texto.equalsIgnoreCase(((TextView) vista).getText().toString().trim())) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View encontrada = buscarPorTexto(((ViewGroup) vista).getChildAt(i), texto, soloBotones);
                if (encontrada != null) {
                    return encontrada;
                }
            }
        }
        return null;
    }

    private void ver() throws Exception {
        Activity activity = actual();
        System.out.println("== " + activity.getClass().getSimpleName());
        listar(activity.getWindow().getDecorView());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("-- diálogo");
            listar(dialogo.getWindow().getDecorView());
        }
        View raiz = activity.getWindow().getDecorView();
        // Renders the activity's decor view at its laid-out size into an ARGB_8888 bitmap; a
        // showing dialog appears only in the text listing, not in the image.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // Files are named target/pantalla-1.png, pantalla-2.png and so on, relative to the working
        // directory.
        File png = new File("target", "pantalla-" + (++capturas) + ".png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("(captura: " + png.getPath() + ")");
    }

    private void listar(View vista) {
        if (!vista.isShown()) {
            return;
        }
        // A field prints its resource id name in brackets, then its hint if it has one, then its
        // current text.
        if (vista instanceof EditText) {
            EditText campo = (EditText) vista;
            CharSequence pista = campo.getHint();
            System.out.println("  [" + vista.getResources().getResourceEntryName(vista.getId()) + "] "
                    + (pista == null ? "" : pista + ": ") + campo.getText());
        } else if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            // Line breaks are flattened so each text stays on one output line, and clickable views
            // and Buttons are marked (botón).
            System.out.println("  " + ((TextView) vista).getText().toString().replace('\n', ' ')
                    + (vista.isClickable() || vista instanceof android.widget.Button ? "  (botón)" : ""));
        } else if (vista instanceof Toolbar) {
            Toolbar barra = (Toolbar) vista;
            for (int i = 0; i < barra.getMenu().size(); i++) {
                System.out.println("  (menú) " + barra.getMenu().getItem(i).getTitle());
            }
        }
        // Children are listed after their parent in child order, so the output follows the
        // screen's view tree from top to bottom.
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                listar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
