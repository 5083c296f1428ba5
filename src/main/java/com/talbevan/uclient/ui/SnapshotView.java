/*
 * Lets the user take a photo with the camera app and shows it below a label. A touch release, or a
 * release of the centre or enter key, on the capture button starts the camera with a fixed output
 * file. The activity result comes back through resultListener to onCaptureResult, which decodes a
 * downscaled preview, swaps in a new label and retake button, and asks for the active screen to be
 * redrawn. getCaptured gives access to the file afterwards.
 */
package com.talbevan.uclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

import java.io.File;

public class SnapshotView extends TreeNodeView implements View.OnKeyListener, View.OnTouchListener {

    /**
     * Set as soon as a capture starts, before any result, so it is non-null even if the camera is
     * cancelled.
     */
    private String capturePath;
    private final String label;
    private final String prompt;
    private final String imageKey;

    private ActionButton imageLabel;
    private ImageView preview;
    private Button captureButton;

    /**
     * Hands the camera result to onCaptureResult. A separate object, because a View cannot declare
     * onActivityResult itself.
     */
    private final PreferenceManager.OnActivityResultListener resultListener =
            new PreferenceManager.OnActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return onCaptureResult(requestCode, resultCode, data);
        }
    };

    public SnapshotView(int cId, ClientStyle style, String labelText, String retakeLabel, String imageKey) {
        super(cId, style, true);
        this.label = labelText;
        this.prompt = retakeLabel;
        this.imageKey = imageKey;

        setInitGravity(Gravity.CENTER_HORIZONTAL);
        initViews();
    }

    private Bitmap decodeScaled(String path, int limit) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int scale = 1;
        // The first pass reads only the image dimensions and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;

        // Halve the dimensions until the image fits into the pixel limit.
        while (w * h > limit) {
            w /= 2;
            h /= 2;
            // Example: 4000 x 3000 is 12,000,000 pixels, over the 1,300,000 limit that
            // onCaptureResult passes. Two halvings give 1000 x 750 = 750,000 and a scale of 4.
            scale *= 2;
        }

        opts.inJustDecodeBounds = false;
        // The second decode loads the pixels, keeping one of every scale pixels in each direction.
        opts.inSampleSize = scale;

        return BitmapFactory.decodeFile(path, opts);
    }

    private void initViews() {
        imageLabel = ActionButton.createDefault(getStyle(), imageKey);

        preview = new ImageView(Launcher.getContext());
        preview.setAdjustViewBounds(true);
        preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden, and so taking no space, until a photo has been taken.
        preview.setVisibility(View.GONE);

        captureButton = new Button(-1, getStyle(), null, label);
        captureButton.setOnTouchListener(this);
        captureButton.setOnKeyListener(this);
    }

    private String getSnapshotPath() {
        // mkdir creates only the last directory level.
        File dir = new File(Environment.getExternalStorageDirectory() + "/images");
        if (!dir.exists()) {
            dir.mkdir();
        }

        // Every capture writes the same file, so a new photo replaces the previous one.
        return Environment.getExternalStorageDirectory() + "/images/uc_snapshot.jpg";
    }

    public void capture(View view) {
        Launcher app = Launcher.getInstance();
        // Registered before launching so the camera result reaches this view. It is unregistered
        // again in onCaptureResult.
        app.setActivityResultListener(resultListener);
        capturePath = getSnapshotPath();

        Uri output = Uri.fromFile(new File(capturePath));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera to write the full-size image to capturePath instead of
        // returning it in the intent.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, output);

        // onCaptureResult does not check the request code; any result delivered while this
        // listener is set is handled here.
        int requestCode = 0;
        app.startActivityForResult(camera, requestCode);
    }

    @Override
    public void measureIn(FlowLayout layout) {
        // The preview is capped to the content width. The order is image label, line break,
        // preview, then button.
        int maxWidth = layout.getContentMaxWidth();

        preview.setMaxWidth(maxWidth);

        startLayout(maxWidth);
        imageLabel.measureIn(this);
        NewLine.NL.measureIn(this);

        addViewFitted(preview);

        captureButton.measureIn(this);

        // This whole view then takes one full-width slot in the outer layout.
        layout.addToLine(this, maxWidth);
    }

    public File getCaptured() {
        return capturePath != null ? new File(capturePath) : null;
    }

    public boolean onCaptureResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, leaves the preview and the buttons unchanged.
        if (resultCode == Activity.RESULT_OK) {
            preview.setImageBitmap(decodeScaled(capturePath, 1300000));
            preview.setVisibility(View.VISIBLE);

            // New label and button instances are only picked up once redrawActive lays the screen
            // out again.
            imageLabel = ActionButton.createDefault(getStyle(), "");
            captureButton = new Button(-1, getStyle(), null, prompt);
            captureButton.setOnTouchListener(this);
            captureButton.setOnKeyListener(this);

            Launcher.getController().redrawActive();
        }

        // The listener is removed after every result, successful or not; returning true reports
        // the result as handled.
        Launcher.getInstance().setActivityResultListener(null);
        return true;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Both key actions are consumed: the press focuses the button and the release starts the
        // capture. Other keys are passed on.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                view.requestFocus();
                return true;
            } else if (action == KeyEvent.ACTION_UP) {
                capture(view);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        // ACTION_MASK strips the pointer index so that only the kind of action is compared. Every
        // touch event is consumed, so the button's own touch handling never receives them.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            view.requestFocus();
        } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            capture(view);
        }

        return true;
    }
    
}
