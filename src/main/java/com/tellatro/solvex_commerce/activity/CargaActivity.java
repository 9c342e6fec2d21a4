/*
 * Shows an animated loading screen while a background catalog sync runs, then moves to
 * ClienteMainActivity after a fixed delay. The sync runs on a single-thread executor and the
 * navigation runs on a main-looper Handler. The two are independent, so navigation does not wait
 * for the sync to finish. onDestroy cancels the pending navigation and shuts the executor down, so
 * neither outlives the activity.
 */
package com.tellatro.solvex_commerce.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.api.CatalogoApiSync;
import com.tellatro.solvex_commerce.database.DBHelper;
import com.tellatro.solvex_commerce.utils.Constantes;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CargaActivity extends AppCompatActivity {

    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread, as startActivity
     * and finish need.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on the first successful navigation so a second call becomes a no-op.
     */
    private boolean navegando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_carga);
        NavegacionCliente.aplicarBarrasClaras(this);

        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.cargaRoot), findViewById(R.id.cargaRoot));

        ImageView logo = findViewById(R.id.imgLogoCarga);
        LottieAnimationView lottie = findViewById(R.id.lottieCarga);
        TextView titulo = findViewById(R.id.txtCargaTitulo);
        TextView subtitulo = findViewById(R.id.txtCargaSubtitulo);

        animarEntrada(logo, lottie, titulo, subtitulo);

        precargarCatalogo();

        // Navigation is timed by the constant alone, not by completion of precargarCatalogo.
        handler.postDelayed(this::irAlCatalogo, Constantes.CARGA_DURACION_MS);
    }

    /**
     * The logo fades and scales from 0.86 to 1 over 480ms. The lottie view, title and subtitle
     * start 220ms later and last 520ms, so the whole entrance ends at 740ms.
     */
    private void animarEntrada(View logo, View lottie, View titulo, View subtitulo) {
        logo.setAlpha(0f);
        logo.setScaleX(0.86f);
        logo.setScaleY(0.86f);
        lottie.setAlpha(0f);
        titulo.setAlpha(0f);
        titulo.setTranslationY(24f);
        subtitulo.setAlpha(0f);

        ObjectAnimator logoAlpha = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.86f, 1f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.86f, 1f);
        AnimatorSet logoSet = new AnimatorSet();
        logoSet.playTogether(logoAlpha, logoScaleX, logoScaleY);
        logoSet.setDuration(480);
        logoSet.setInterpolator(new AccelerateDecelerateInterpolator());
        logoSet.start();

        ObjectAnimator lottieAlpha = ObjectAnimator.ofFloat(lottie, View.ALPHA, 0f, 1f);
        ObjectAnimator tituloAlpha = ObjectAnimator.ofFloat(titulo, View.ALPHA, 0f, 1f);
        ObjectAnimator tituloY = ObjectAnimator.ofFloat(titulo, View.TRANSLATION_Y, 24f, 0f);
        ObjectAnimator subAlpha = ObjectAnimator.ofFloat(subtitulo, View.ALPHA, 0f, 1f);
        AnimatorSet restoSet = new AnimatorSet();
        restoSet.playTogether(lottieAlpha, tituloAlpha, tituloY, subAlpha);
        restoSet.setStartDelay(220);
        restoSet.setDuration(520);
        restoSet.start();
    }

    /**
     * The DBHelper is created inside the task, so its construction and the sync both happen off
     * the main thread.
     */
    private void precargarCatalogo() {
        ioExecutor.execute(() -> {
            DBHelper dbHelper = new DBHelper(CargaActivity.this);
            CatalogoApiSync.sincronizar(dbHelper);
        });
    }

    private void irAlCatalogo() {
        // Skips navigation if it already happened or the activity is closing.
        if (navegando || isFinishing()) return;
        navegando = true;

        Intent intent = new Intent(CargaActivity.this, ClienteMainActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so back from the main screen
        // does not return to loading or welcome.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending irAlCatalogo post so it cannot start an activity after this one is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a sync that is still running instead of letting it continue after
        // the activity has gone.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }
}
