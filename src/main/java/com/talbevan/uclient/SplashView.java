package com.talbevan.uclient;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevan.mobitva.R;

/**
 * Shows the logo on a colored background and starts the connection once the view has been laid
 * out.
 */
public class SplashView extends LinearLayout {

    private String target;
    private boolean firstLayout = true;
    private int mode;

    protected SplashView(Context context, String target, int mode) {
        super(context);
        this.target = target;
        this.mode = mode;
        buildLayout();
    }

    private void buildLayout() {
        Context context = getContext();
        Resources r = context.getResources();

        final int minDimension = Launcher.getMinContentSize();
        Drawable logo;
        // The logo is chosen by the smaller content dimension: under 320, under 480, otherwise the
        // largest.
        if (minDimension < 320)
            logo = r.getDrawable(R.drawable.logo_240);
        else if (minDimension < 480)
            logo = r.getDrawable(R.drawable.logo_320);
        else
            logo = r.getDrawable(R.drawable.logo_480);

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(logo);
        imageView.setScaleType(ImageView.ScaleType.CENTER);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF9A8453);
        addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onLayout can run many times. The flag makes the screen size update and the ConnectTask
        // happen only once, after super.onLayout has sized the view.
        if (firstLayout) {
            Launcher.getInstance().updateScreenSize();
            new ConnectTask(target, mode).execute(new Void[0]);
            firstLayout = false;
        }
    }
}
