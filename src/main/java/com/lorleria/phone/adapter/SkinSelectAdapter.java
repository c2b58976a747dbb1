/*
 * Shows the skins in SKINS, one ImageView per position, and passes the tapped skin's drawable id
 * to the listener given at construction. Holders are plain ImageViews built in code, so no layout
 * is inflated. onBindViewHolder looks the drawable up by position and sets a new click listener on
 * each bind, so a recycled holder reports the skin it now shows.
 */
package com.lorleria.phone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * The flashlight's skins as a row of thumbnails, the default skin first; a tap reports the skin's
 * drawable id.
 */
public class SkinSelectAdapter extends RecyclerView.Adapter<SkinSelectAdapter.SkinHolder> {

    /**
     * The order here is the row order, with position 0 the default skin; getItemCount is this
     * array's length, so adding a drawable adds a thumbnail.
     */
    private static final int[] SKINS = new int[]{
            R.drawable.default_skin,
            R.drawable.skin_select_1,
            R.drawable.skin_select_2,
            R.drawable.skin_select_3
    };

    private final OnSkinSelectListener listener;

    public SkinSelectAdapter(OnSkinSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public SkinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        int margin = AppUtils.dpToPx(parent.getContext(), 5.0F);
        // Each thumbnail is 60 by 100 dp with 5 dp on every side, so each cell takes 70 by 110 dp
        // of the row.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                AppUtils.dpToPx(parent.getContext(), 60.0F), AppUtils.dpToPx(parent.getContext(), 100.0F));
        lp.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new SkinHolder(imageView);
    }

    @Override
    public void onBindViewHolder(SkinHolder holder, int position) {
        final int drawableId = SKINS[position];
        holder.imageView.setImageResource(drawableId);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkinSelected(drawableId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return SKINS.length;
    }

    public static class SkinHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        SkinHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }

    public interface OnSkinSelectListener {
        void onSkinSelected(int drawableId);
    }
}
