// Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger library), which is not available here.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A small badge (white bold text on a red rounded background) drawn over the top-right of a target view. */
public class BadgeView extends TextView {
    private final View target;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        float density = context.getResources().getDisplayMetrics().density;
        int padX = Math.round(5 * density);
        int padY = Math.round(1 * density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(padX, padY, padX, padY);
        setVisibility(GONE);
    }

    public void show() {
        // The badge is attached only on its first show and joins an existing FrameLayout parent;
        // the library's BadgeView wraps the target in a new FrameLayout already in its
        // constructor.
        if (getParent() == null && target != null && target.getParent() instanceof ViewGroup) {
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent instanceof FrameLayout) {
                parent.addView(this, badgeParams);
            } else {
                // Put a FrameLayout in the target's place, holding the target and the badge.
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams targetParams = target.getLayoutParams();
                parent.removeView(target);
                FrameLayout container = new FrameLayout(getContext());
                container.addView(target, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(this, badgeParams);
                if (targetParams != null) {
                    parent.addView(container, index, targetParams);
                } else {
                    parent.addView(container, index);
                }
            }
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
