/*
 * Runs a three-slide welcome carousel and then hands off to CargaActivity. onCreate wires a
 * ViewPager2 to the fixed SLIDES array, builds one dot view per slide and keeps the dots and the
 * main button text in step with the selected page through a page-change callback. The main button
 * advances one page at a time until the last slide, where it navigates instead. The skip button
 * navigates at once. crearDots must run before actualizarDots, because the dots array is only
 * filled there.
 */
package com.tellatro.solvex_commerce.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.adapter.TextoBienvenidaAdapter;
import com.tellatro.solvex_commerce.utils.NavegacionCliente;

public class BienvenidaActivity extends AppCompatActivity {

    /**
     * Fixed slide content held as string resource ids. Its length sets the number of pages, the
     * number of dots and the last index (length - 1) that the button logic treats as the final
     * slide.
     */
    private static final TextoBienvenidaAdapter.Slide[] SLIDES = {
            new TextoBienvenidaAdapter.Slide(
                    R.string.bienvenida_slide1_etiqueta,
                    R.string.bienvenida_slide1_titulo,
                    R.string.bienvenida_slide1_subtitulo),
            new TextoBienvenidaAdapter.Slide(
                    R.string.bienvenida_slide2_etiqueta,
                    R.string.bienvenida_slide2_titulo,
                    R.string.bienvenida_slide2_subtitulo),
            new TextoBienvenidaAdapter.Slide(
                    R.string.bienvenida_slide3_etiqueta,
                    R.string.bienvenida_slide3_titulo,
                    R.string.bienvenida_slide3_subtitulo)
    };

    private ViewPager2 pager;
    private MaterialButton btnContinuar;
    private LinearLayout dots;
    /**
     * Filled by crearDots in slide order, so index i is the dot for page i. It stays null until
     * then.
     */
    private View[] puntos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_bienvenida);
        NavegacionCliente.aplicarBarrasClaras(this);

        NavegacionCliente.aplicarMargenSistema(this, findViewById(R.id.barraSuperiorBienvenida), null);

        pager = findViewById(R.id.pagerTextosBienvenida);
        dots = findViewById(R.id.dotsPortadas);
        btnContinuar = findViewById(R.id.btnContinuar);
        TextView btnSaltar = findViewById(R.id.btnSaltar);

        View panelInferior = findViewById(R.id.panelInferiorBienvenida);
        // Bottom padding is rebuilt from the base dimension each time rather than added to the
        // current padding. Repeated inset dispatches therefore do not stack: with a 48px nav bar
        // and a 24px base the padding stays 72px.
        ViewCompat.setOnApplyWindowInsetsListener(panelInferior, (v, insets) -> {
            Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int base = getResources().getDimensionPixelSize(R.dimen.bienvenida_cta_margin_bottom);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), barras.bottom + base);
            return insets;
        });
        // Asks for a fresh inset pass so the listener runs even if insets were already dispatched
        // before it was attached.
        ViewCompat.requestApplyInsets(panelInferior);

        pager.setAdapter(new TextoBienvenidaAdapter(SLIDES));
        crearDots();
        // Sets the initial state by hand because onPageSelected is registered only afterwards.
        actualizarDots(0);
        actualizarTextoContinuar(0);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                actualizarDots(position);
                actualizarTextoContinuar(position);
            }
        });

        btnContinuar.setOnClickListener(v -> {
            int actual = pager.getCurrentItem();
            // With three slides, pages 0 and 1 scroll forward with animation, and page 2 navigates
            // away.
            if (actual < SLIDES.length - 1) {
                pager.setCurrentItem(actual + 1, true);
            } else {
                irACarga();
            }
        });

        btnSaltar.setOnClickListener(v -> irACarga());

        animarEntrada();
    }

    /**
     * Clears the container before adding views so a repeat call does not leave duplicate dots.
     * Every dot is a square sized by spacing_sm, spaced by spacing_xs and starts inactive.
     */
    private void crearDots() {
        puntos = new View[SLIDES.length];
        dots.removeAllViews();
        int tamaño = getResources().getDimensionPixelSize(R.dimen.spacing_sm);
        int margen = getResources().getDimensionPixelSize(R.dimen.spacing_xs);
        for (int i = 0; i < SLIDES.length; i++) {
            View punto = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tamaño, tamaño);
            params.setMargins(margen, 0, margen, 0);
            punto.setLayoutParams(params);
            punto.setBackgroundResource(R.drawable.bg_dot_portada_inactivo);
            dots.addView(punto);
            puntos[i] = punto;
        }
    }

    private void actualizarDots(int posicion) {
        // Guards against a call made before crearDots has allocated the array.
        if (puntos == null) return;
        for (int i = 0; i < puntos.length; i++) {
            // Exactly one dot is active, the one whose index equals the position. An out-of-range
            // position leaves all of them inactive.
            puntos[i].setBackgroundResource(i == posicion
                    ? R.drawable.bg_dot_portada_activo
                    : R.drawable.bg_dot_portada_inactivo);
        }
    }

    private void actualizarTextoContinuar(int posicion) {
        int ultimo = SLIDES.length - 1;
        MaterialButton cta = btnContinuar;
        // Uses >= so any position at or past the last index gets the start label. With three
        // slides, positions 0 and 1 show continue and 2 shows start.
        if (posicion >= ultimo) {
            cta.setText(R.string.empezar_bienvenida);
        } else {
            cta.setText(R.string.continuar_bienvenida);
        }
    }

    private void animarEntrada() {
        View superior = findViewById(R.id.barraSuperiorBienvenida);
        View inferior = findViewById(R.id.panelInferiorBienvenida);

        // Views are hidden and the panel is shifted 40px down before the first frame, so they do
        // not flash at their final state ahead of the 160ms start delay.
        superior.setAlpha(0f);
        inferior.setAlpha(0f);
        inferior.setTranslationY(40f);

        ObjectAnimator fadeSkip = ObjectAnimator.ofFloat(superior, View.ALPHA, 0f, 1f);
        fadeSkip.setDuration(480);

        ObjectAnimator fadePanel = ObjectAnimator.ofFloat(inferior, View.ALPHA, 0f, 1f);
        ObjectAnimator slidePanel = ObjectAnimator.ofFloat(inferior, View.TRANSLATION_Y, 40f, 0f);
        fadePanel.setDuration(560);
        slidePanel.setDuration(560);
        slidePanel.setInterpolator(new DecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeSkip, fadePanel, slidePanel);
        set.setStartDelay(160);
        set.start();
    }

    /**
     * Finishes the welcome screen so back navigation from the next screen does not return here.
     */
    private void irACarga() {
        startActivity(new Intent(BienvenidaActivity.this, CargaActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
