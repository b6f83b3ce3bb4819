package com.ralbezo.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** Preloader: the app logo and a spinner on a dark gradient, shown until the web
 *  signals it is ready (or a 30s safety fallback). */
class Preloader {
    private final FrameLayout view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean gone;

    Preloader(Activity a, ViewGroup root) {
        // Sizes are authored for a 1920x1080 reference; scale them to fit the display.
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        float scale = Math.min(dm.widthPixels / 1920f, dm.heightPixels / 1080f);
        view = new FrameLayout(a);
        // Dark top-to-bottom gradient background.
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFF1F100E, 0xFF120908, 0xFF180C0B }));
        view.setClickable(true);   // swallow touches until dismissed

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // App logo above the spinner.
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.preloader_logo);
        logo.setAdjustViewBounds(true);
        int logoWidth = Math.round(489.8182f * scale);
        col.addView(logo, new LinearLayout.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Indeterminate spinner tinted with the accent color, 64px at the reference size.
        ProgressBar spin = new ProgressBar(a);
        spin.setIndeterminate(true);
        spin.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#F5300A")));
        int spinSize = Math.round(64f * scale);
        LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(spinSize, spinSize);
        spinParams.topMargin = Math.round(50f * scale);   // gap under the logo
        col.addView(spin, spinParams);

        view.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        main.postDelayed(this::hide, 30000);   // safety: never strand the user
    }

    /** Fade out, then detach. Only the first call has an effect. */
    void hide() {
        main.post(() -> {
            if (gone) return;
            gone = true;
            view.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                view.setVisibility(View.GONE);
                ViewGroup p = (ViewGroup) view.getParent();
                if (p != null) p.removeView(view);
            }).start();
        });
    }
}
