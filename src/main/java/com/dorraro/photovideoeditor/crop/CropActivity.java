/*
 * Runs the crop screen for one theme slot. onCreate reads the picked image and the slot's
 * ImageItem, decodes a sampled copy for display and places a CropFrameView over it with the slot's
 * aspect ratio. The frame lives in the display bitmap's pixels. saveCrop decodes the image again
 * at full size, scales the frame up by the ratio of the two sizes, then cuts it out, resizes it to
 * the slot and writes the file. Both decodes go through decode, so they read the same source.
 */
package com.dorraro.photovideoeditor.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makvidmaker.photovideoeditor.R;
import com.dorraro.photovideoeditor.models.ImageItem;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picked image ("mUrl") to the slot's width:height ("mList"). The user moves a frame of
 * that aspect ratio over the image; Done saves the framed part, scaled to the slot size, as a JPEG
 * in the images folder and returns its path as "cropUrl".
 */
public class CropActivity extends AppCompatActivity {

    /**
     * Longest side of the bitmap decoded for display.
     */
    private static final int DISPLAY_SIZE = 1024;

    private Uri imageUri;
    private ImageItem item;
    /**
     * The slot size in pixels is parsed from the item's strings; parseInt throws on a non-numeric
     * value.
     */
    private int outWidth, outHeight;
    /**
     * The sampled bitmap's size is the reference both for the frame and for scaling back to full
     * size.
     */
    private Bitmap displayBitmap;
    private CropFrameView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        imageUri = getIntent().getParcelableExtra("mUrl");
        item = (ImageItem) getIntent().getSerializableExtra("mList");
        outWidth = Integer.parseInt(item.getWidth());
        outHeight = Integer.parseInt(item.getHeight());
        Logger.debug("mUrl", "In.." + imageUri);

        ImageView backImage = findViewById(R.id.imgBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView doneText = findViewById(R.id.imgDone);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });

        // Decode a reduced copy for the screen: the sample size halves the image until its longest
        // side fits DISPLAY_SIZE.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the size and returns no bitmap. If the image cannot be read
        // the sizes are not positive, and the loop below does not run.
        bounds.inJustDecodeBounds = true;
        decode(bounds);
        int sampleSize = 1;
        // The loop stops once another halving would drop below DISPLAY_SIZE. A 4000x3000 image
        // gives 4000/2=2000 (step to 2), then 4000/4=1000 (stop), so it is decoded at 2000x1500.
        // The longest side ends between 1024 and 2047 unless the image was smaller to begin with.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= DISPLAY_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        displayBitmap = decode(options);
        // A null decode means the source is unreadable, and the screen closes cancelled.
        if (displayBitmap == null) {
            Toast.makeText(this, "Unable to open this image", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The aspect is width over height: a 1080x1920 slot gives 0.5625.
        cropView = new CropFrameView(this, displayBitmap, (float) outWidth / outHeight);
        FrameLayout cropContainer = findViewById(R.id.flCrop);
        cropContainer.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes the image from a plain file path or a file: Uri, or through the content resolver for a
     * content: Uri.
     */
    private Bitmap decode(BitmapFactory.Options options) {
        String scheme = imageUri.getScheme();
        // content: Uris have no file path and must be read through the resolver.
        if ("content".equals(scheme)) {
            try {
                // openInputStream throws FileNotFoundException, which is an IOException, for a
                // missing entry, and that ends in null below.
                InputStream in = getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                return bitmap;
            } catch (IOException e) {
                Logger.debug("CropActivity", "In.." + e.getMessage());
                return null;
            }
        } else if ("file".equals(scheme)) {
            return BitmapFactory.decodeFile(imageUri.getPath(), options);
        } else {
            // With no known scheme, the string is taken as a plain file path.
            return BitmapFactory.decodeFile(imageUri.toString(), options);
        }
    }

    /**
     * Cuts the frame out of the full-resolution image, scales it to the slot size and writes it as
     * image_<slot>.jpg, replacing an earlier crop of the same slot.
     */
    private void saveCrop() {
        // Default options decode at full resolution, with no sampling.
        Bitmap full = decode(new BitmapFactory.Options());
        if (full == null) {
            Toast.makeText(this, "Unable to open this image", Toast.LENGTH_SHORT).show();
            return;
        }
        // These are full-size pixels per display pixel on each axis: 4000x3000 against 2000x1500
        // gives 2.0 on both.
        float scaleX = (float) full.getWidth() / displayBitmap.getWidth();
        float scaleY = (float) full.getHeight() / displayBitmap.getHeight();
        RectF frame = cropView.getFrame();
        // The frame is scaled into full-size pixels and rounded, and the clamps keep the rectangle
        // inside the image, since createBitmap throws for one that overruns it. E.g. a frame at
        // left 578.1 with width 843.75 becomes left 1156 and width 1688, against a full width of
        // 4000.
        int left = Math.max(0, Math.round(frame.left * scaleX));
        int top = Math.max(0, Math.round(frame.top * scaleY));
        int width = Math.max(1, Math.min(full.getWidth() - left, Math.round(frame.width() * scaleX)));
        int height = Math.max(1, Math.min(full.getHeight() - top, Math.round(frame.height() * scaleY)));

        Bitmap cropped = Bitmap.createBitmap(full, left, top, width, height);
        // The cut is resized to exactly the slot size; the frame already has the slot's aspect, so
        // only rounding stretches it.
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

        File dir = new File(AppUtils.getImagesDirectory(this));
        // One file per slot number, so a new crop of the slot overwrites the last one.
        File outFile = new File(dir, "image_" + item.getPosition() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            // JPEG at quality 95.
            scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            Logger.debug("CropActivity", "In.." + e.getMessage());
            Toast.makeText(this, "Unable to save the image", Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.debug("cropUrl", "In.." + outFile.getAbsolutePath());

        Intent intent = new Intent();
        intent.putExtra("cropUrl", outFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Marks Back as cancelled before the activity closes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Draws the image fitted into the view and a frame of a fixed aspect ratio over it. Dragging
     * moves the frame inside the image. The frame is kept in the bitmap's own pixels, so it does
     * not depend on the view's size.
     */
    public static class CropFrameView extends View {

        private Bitmap bitmap;
        private RectF frame;
        private RectF imageRect = new RectF();
        private Paint framePaint = new Paint();
        private Paint shadePaint = new Paint();
        /**
         * The last touch point in view pixels, used to turn each move into a delta.
         */
        private float lastX, lastY;

        public CropFrameView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            this.bitmap = bitmap;
            // The largest rect of the given aspect that fits the image, centered.
            float width = bitmap.getWidth();
            // Start from the full width, and if the height that needs is too tall, fit the height
            // instead. E.g. a 2000x1500 bitmap at aspect 0.5625 would need 3555.6 of height at
            // full width, so it takes height 1500 and width 843.75, centered at left 578.1 and top
            // 0.
            float height = width / aspect;
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = height * aspect;
            }
            float left = (bitmap.getWidth() - width) / 2;
            float top = (bitmap.getHeight() - height) / 2;
            frame = new RectF(left, top, left + width, top + height);

            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
            framePaint.setStrokeWidth(4);
            shadePaint.setColor(0x88000000);
        }

        public RectF getFrame() {
            return frame;
        }

        /**
         * View pixels per bitmap pixel; this is 0 until onSizeChanged has sized imageRect.
         */
        private float scale() {
            return imageRect.width() / bitmap.getWidth();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fit-center: the smaller ratio keeps the whole image visible. A 2000x1500 bitmap in a
            // 1080x1600 view gets min(0.54, 1.0667)=0.54 and is drawn at 1080x810 with a top of
            // 395.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float drawWidth = bitmap.getWidth() * scale;
            float drawHeight = bitmap.getHeight() * scale;
            imageRect.set((w - drawWidth) / 2, (h - drawHeight) / 2, (w + drawWidth) / 2, (h + drawHeight) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(bitmap, null, imageRect, null);
            float scale = scale();
            // Maps the frame from bitmap pixels to view pixels.
            float left = imageRect.left + frame.left * scale;
            float top = imageRect.top + frame.top * scale;
            float right = imageRect.left + frame.right * scale;
            float bottom = imageRect.top + frame.bottom * scale;
            // Shade the image outside the frame.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, top, shadePaint);
            canvas.drawRect(imageRect.left, bottom, imageRect.right, imageRect.bottom, shadePaint);
            // The side bands span only the frame's height, so they do not overlap the top and
            // bottom bands.
            canvas.drawRect(imageRect.left, top, left, bottom, shadePaint);
            canvas.drawRect(right, top, imageRect.right, bottom, shadePaint);
            canvas.drawRect(left, top, right, bottom, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Returning true claims the gesture, so the following move events arrive here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float scale = scale();
                    if (scale > 0) {
                        // The finger's move, turned into bitmap pixels.
                        float dx = (event.getX() - lastX) / scale;
                        float dy = (event.getY() - lastY) / scale;
                        // The clamp keeps the frame within the bitmap: with the frame at 578.1 to
                        // 1421.9 on a width of 2000, dx is kept within -578.1..578.1.
                        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
                        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
                        frame.offset(dx, dy);
                        invalidate();
                    }
                    // The last point advances even when the move was clamped, so dragging back
                    // starts moving the frame at once.
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
