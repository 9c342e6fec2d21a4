/*
 * Feeds a fixed array of promotional images to a RecyclerView, one page per element.
 * onCreateViewHolder inflates the item layout and stretches it to the parent in both directions.
 * onBindViewHolder passes the element at the adapter position and the shared click listener to the
 * holder, which sets the image, the accessibility text and the click handler. Every banner reports
 * the same callback with no arguments, so a listener cannot tell which banner was tapped.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.tellatro.solvex_commerce.R;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /**
     * Pairs a drawable resource id with a string resource id; both are resolved only when a holder
     * binds the banner.
     */
    public static final class Banner {
        public final int imagen;
        public final int descripcion;

        public Banner(@DrawableRes int imagen, @StringRes int descripcion) {
            this.imagen = imagen;
            this.descripcion = descripcion;
        }
    }

    public interface OnBannerClickListener {
        void onBannerClick();
    }

    private final Banner[] banners;
    private final OnBannerClickListener listener;

    /**
     * The array length fixes the item count. The listener may be null, in which case taps do
     * nothing.
     */
    public BannerAdapter(Banner[] banners, OnBannerClickListener listener) {
        this.banners = banners;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_banner, parent, false);
        // Replaces the layout params from the XML, so the page fills the parent's width and height
        // whatever item_banner declares.
        vista.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new BannerViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        holder.bind(banners[position], listener);
    }

    @Override
    public int getItemCount() {
        return banners.length;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgBanner;

        BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            imgBanner = itemView.findViewById(R.id.imgBannerPromo);
        }

        void bind(Banner banner, OnBannerClickListener listener) {
            imgBanner.setImageResource(banner.imagen);
            // The description is read from string resources on each bind, so screen readers
            // announce the banner in the current language.
            imgBanner.setContentDescription(itemView.getContext().getString(banner.descripcion));
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBannerClick();
                }
            });
        }
    }
}
