// Stand-in for the SlidingMenu library (not served by a registry here): it lies over the
// activity and shows one of its two panes, the menu or the secondary menu, or none, with the
// shadow beside the shown pane; the CanvasTransformer is applied when a shown pane draws.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT_RIGHT = 2;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View secondaryMenu;
    private int shadow;
    private int secondaryShadow;
    private int shadowWidth;
    private int behindOffset;
    private CanvasTransformer transformer;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * slideStyle is ignored. The menu lies over the whole window, while the library moves the
     * content aside.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // No pane opens by a swipe here, and both panes are always there: nothing to change
    public void setTouchModeAbove(int touchMode) { }
    public void setMode(int slidingMode) { }
    public void setShadowDrawable(int resId) { shadow = resId; }
    public void setSecondaryShadowDrawable(int resId) { secondaryShadow = resId; }
    public void setBehindOffset(int pixels) { behindOffset = pixels; }
    public void setShadowWidth(int pixels) { shadowWidth = pixels; }
    public void setBehindCanvasTransformer(CanvasTransformer canvasTransformer) { transformer = canvasTransformer; }
    public void setMenu(View view) { menu = view; }
    public void setSecondaryMenu(View view) { secondaryMenu = view; }

    public void showMenu() { show(menu, shadow, true); }
    public void showSecondaryMenu() { show(secondaryMenu, secondaryShadow, false); }

    /**
     * Shows only the left menu, at once and with no slide; when either pane is open, this closes
     * it.
     */
    public void toggle() {
        if (getVisibility() == VISIBLE) {
            removeAllViews();
            setVisibility(GONE);
        } else {
            showMenu();
        }
    }

    private void show(View pane, int shadowRes, boolean left) {
        removeAllViews();
        if (pane.getParent() != null) ((ViewGroup) pane.getParent()).removeView(pane);
        LinearLayout row = new LinearLayout(getContext());
        View edge = new View(getContext());
        edge.setBackgroundResource(shadowRes);
        LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        if (left) paneParams.rightMargin = behindOffset; else paneParams.leftMargin = behindOffset;
        pane.setBackgroundColor(Color.WHITE);
        if (!left) row.addView(edge, new LinearLayout.LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT));
        row.addView(pane, paneParams);
        if (left) row.addView(edge, new LinearLayout.LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(VISIBLE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The transformer always gets 1, fully open, while the library passes the actual open
        // fraction as the pane slides.
        if (transformer != null) transformer.transformCanvas(canvas, 1f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
