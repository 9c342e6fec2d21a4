/*
 * Supplies the pages of a welcome text carousel from a fixed array of Slide values. The array
 * length is the page count, and nothing here can change the pages afterwards. Each bind sets three
 * text views from the slide's string resources.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;

public class TextoBienvenidaAdapter
        extends RecyclerView.Adapter<TextoBienvenidaAdapter.TextoViewHolder> {

    /**
     * Holds three string resource ids, not text. The fields are package-private, so only code in
     * this package reads them.
     */
    public static final class Slide {
        final int etiqueta;
        final int titulo;
        final int subtitulo;

        public Slide(int etiqueta, int titulo, int subtitulo) {
            this.etiqueta = etiqueta;
            this.titulo = titulo;
            this.subtitulo = subtitulo;
        }
    }

    /**
     * The array is indexed directly by adapter position, so the position range is 0 to length
     * minus one.
     */
    private final Slide[] slides;

    public TextoBienvenidaAdapter(Slide[] slides) {
        this.slides = slides;
    }

    @NonNull
    @Override
    public TextoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_texto_bienvenida, parent, false);
        return new TextoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull TextoViewHolder holder, int position) {
        holder.bind(slides[position]);
    }

    @Override
    public int getItemCount() {
        return slides.length;
    }

    static class TextoViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtEtiqueta;
        private final TextView txtTitulo;
        private final TextView txtSubtitulo;

        TextoViewHolder(@NonNull View itemView) {
            super(itemView);
            txtEtiqueta = itemView.findViewById(R.id.txtBienvenidaEtiqueta);
            txtTitulo = itemView.findViewById(R.id.txtBienvenidaTitulo);
            txtSubtitulo = itemView.findViewById(R.id.txtBienvenidaSubtitulo);
        }

        void bind(Slide slide) {
            // TextView.setText(int) treats the value as a resource id, so each field must hold a
            // valid string resource id or the bind throws.
            txtEtiqueta.setText(slide.etiqueta);
            txtTitulo.setText(slide.titulo);
            txtSubtitulo.setText(slide.subtitulo);
        }
    }
}
