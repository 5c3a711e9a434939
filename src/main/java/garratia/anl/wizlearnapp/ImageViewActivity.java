/*
 * Shows an image for annotation and lets the user draw, add text, pick a color, undo, redo and
 * save. All drawing goes through the ImageView cast to NiuDrawingView. The launching intent
 * carries either res_id, which shows a fixed drawable in a separate view and loads no file, or
 * image_uri, a file path that is decoded, sized against the screen and set as the drawing view's
 * background. Save sends back the incoming position and the saved file path as the activity
 * result, unless the position is the default 1000. The public methods let other components reach
 * the drawing view, the slide animations, the color button and text entry.
 */
package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsavo.drawingview.NiuDrawingView;

import garratia.anl.Fragment.WizColorFragment;

import java.io.File;

public class ImageViewActivity extends Activity implements View.OnClickListener
{

    private Button backBtn;
    private Button penBtn, textBtn, colorBtn, undoBtn, redoBtn, saveBtn;
    private ImageView imageView, unsupportImageView;
    private TextViewWindow textContainer;
    private Animation upAnim, downAnim;
    /**
     * 1000 is the default when the intent has no position. In that case save keeps the activity
     * open and sets no result.
     */
    private int position;

    /**
     * Filled by setScreenSize before any decoding. They stay 0 on the res_id path.
     */
    private int screenWidth = 0, screenHeight = 0;
    /**
     * Kept so onDestroy can recycle it.
     */
    private Bitmap imageBitmap;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_view_layout);

        imageView = (ImageView) findViewById(R.id.mp_imageview);
        unsupportImageView = (ImageView) findViewById(R.id.unsupport_image);

        textContainer = (TextViewWindow) findViewById(R.id.ann_text_container);

        textBtn = (Button) findViewById(R.id.ann_text_btn);
        textBtn.setOnClickListener(this);
        penBtn = (Button) findViewById(R.id.ann_pen_btn);
        penBtn.setOnClickListener(this);
        colorBtn = (Button) findViewById(R.id.ann_color_btn);
        colorBtn.setOnClickListener(this);
        redoBtn = (Button) findViewById(R.id.ann_redo_btn);
        redoBtn.setOnClickListener(this);
        undoBtn = (Button) findViewById(R.id.ann_undo_btn);
        undoBtn.setOnClickListener(this);

        backBtn = (Button) findViewById(R.id.draw_back_btn);
        backBtn.setOnClickListener(this);
        saveBtn = (Button) findViewById(R.id.draw_save_btn);
        saveBtn.setOnClickListener(this);

        position = getIntent().getIntExtra("position", 1000);
        int resID = getIntent().getIntExtra("res_id", 0);
        // A non-zero res_id shows that drawable in the separate view and hides the drawing view.
        // Screen size and file decoding are skipped.
        if (resID != 0)
        {
            unsupportImageView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            unsupportImageView.setBackground(this.getResources().getDrawable(resID));
        }
        else
        {
            // The screen size has to be known before setImageView, because configImage compares
            // the bitmap against it.
            setScreenSize();
            String uri = getIntent().getStringExtra("image_uri");
            File file = new File(uri);
            // A path that doesn't exist leaves the drawing view without an image.
            if (file.exists())
            {
                setImageView(file.getAbsolutePath());
            }
        }

    }

    @SuppressLint("NewApi")
    private void setScreenSize()
    {
        // getRealSize exists from API 17; older devices read the display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Point size = new Point();
            try
            {
                getWindowManager().getDefaultDisplay().getRealSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            catch (NoSuchMethodError e)
            {
                Log.i("error", "it can't work");
            }
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    @SuppressLint("NewApi")
    private void setImageView(String filePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 uses 4 bytes per pixel. A 2000x1000 image therefore needs about 8 MB.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        try
        {
            configImage(filePath, options);
        }
        catch (OutOfMemoryError err)
        {
            Toast.makeText(this, err.toString(), Toast.LENGTH_LONG).show();
            // After an OutOfMemoryError the file is decoded again at half its width and height, a
            // quarter of the pixels. A second OutOfMemoryError is not caught.
            options.inSampleSize = 2;
            configImage(filePath, options);
        }
    }

    /**
     * Decodes the file, sets the drawing view's size from the bitmap and the screen, and shows the
     * bitmap as the view's background.
     */
    private void configImage(String filePath, BitmapFactory.Options options)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageBitmap = BitmapFactory.decodeFile(filePath, options);
        // A file that is no image leaves the view empty, as a missing file does.
        if (imageBitmap == null)
            return;
        // Only an image smaller than the screen in both dimensions keeps its native size; for
        // example, 500x400 on a 720x1280 screen stays 500x400. An image exactly as wide as the
        // screen goes through getResizeLayout.
        if (imageBitmap.getHeight() < screenHeight && imageBitmap.getWidth() < screenWidth)
        {
            params.width = imageBitmap.getWidth();
            params.height = imageBitmap.getHeight();
        }
        else
        {
            params = getResizeLayout(params, imageBitmap);
        }
        imageView.setLayoutParams(params);
        Drawable drawable = new BitmapDrawable(getResources(), imageBitmap);
        try
        {
            // setBackground exists from API 16. On older devices it throws NoSuchMethodError, and
            // the deprecated setBackgroundDrawable is used instead.
            imageView.setBackground(drawable);
        }
        catch (NoSuchMethodError e)
        {
            imageView.setBackgroundDrawable(drawable);
        }
    }

    private RelativeLayout.LayoutParams getResizeLayout(RelativeLayout.LayoutParams param, Bitmap btm)
    {
        float ratio;
        int param_width;
        int param_height;
        // Wide or square images fit the screen width. Tall ones fit the height minus 164 pixels,
        // or the width where that is smaller.
        // On 720x1280, a 1000x2000 image gets ratio 1116/2000 = 0.558, giving 558x1116, and a
        // 2000x1000 image gets ratio 0.36, giving 720x360.
        if (btm.getWidth() >= btm.getHeight())
        {
            ratio = (float) screenWidth / (float) btm.getWidth();
        }
        else
        {
            ratio = Math.min((float) (screenHeight - 164) / (float) btm.getHeight(),
                    (float) screenWidth / (float) btm.getWidth());
        }
        // The casts to int truncate. The params object passed in is changed and also returned.
        param_width = (int) ((float) btm.getWidth() * ratio);
        param_height = (int) ((float) btm.getHeight() * ratio);

        param.width = param_width;
        param.height = param_height;
        return param;
    }

    public void setColorBtnColor(int colorId)
    {
        // colorId is a resource id and becomes the color button's background.
        colorBtn.setBackgroundResource(colorId);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.draw_back_btn:
                finish();

                break;
            case R.id.draw_save_btn:
                // save returns the path of the saved file, which becomes the result's image_url.
                String filePath = ((NiuDrawingView) imageView).save();
                if (position != 1000)
                {
                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    intent.putExtra("image_url", filePath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.ann_pen_btn:
                // The pen and text buttons swap their pressed and normal images. Pen switches the
                // drawing view to PEN at once.
                v.setBackground(getResources().getDrawable(R.drawable.ann_pen_press));
                textBtn.setBackground(getResources().getDrawable(R.drawable.text_48));
                ((NiuDrawingView) imageView).setShape(NiuDrawingView.ShapeCode.PEN);
                break;
            case R.id.ann_text_btn:
                v.setBackground(getResources().getDrawable(R.drawable.ann_text_press));
                penBtn.setBackground(getResources().getDrawable(R.drawable.pen_btn));
                // Text only opens the text window. The TEXT shape is set later, in editTextDone.
                textContainer.showWindow();
                break;
            case R.id.ann_color_btn:
                popupColorDialog();
                break;
            case R.id.ann_redo_btn:
                ((NiuDrawingView) imageView).redo();
                break;
            case R.id.ann_undo_btn:
                ((NiuDrawingView) imageView).undo();
                break;
        }
    }

    private void popupColorDialog()
    {
        android.app.FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        WizColorFragment iFragment = WizColorFragment.getInstance(0);
        iFragment.show(ft, "dialog");
    }

    public ImageView getDrawingView()
    {
        return imageView;
    }

    public Animation getUpAnim()
    {
        // Loaded on the first call and reused after that. The same holds for the down animation.
        if (upAnim == null)
        {
            upAnim = AnimationUtils.loadAnimation(this, R.anim.silding_up_anim);
        }
        return upAnim;
    }

    public Animation getDownAnim()
    {
        if (downAnim == null)
        {
            downAnim = AnimationUtils.loadAnimation(this, R.anim.silding_down_anim);
        }
        return downAnim;
    }

    /**
     * Switches to the TEXT shape with the given size and text, then places the text at the view's
     * centre; for example, a 600x400 view puts it at (300, 200).
     */
    public void editTextDone(String text, int size)
    {
        ((NiuDrawingView) imageView).setShape(NiuDrawingView.ShapeCode.TEXT);
        ((NiuDrawingView) imageView).setSize(size);
        ((NiuDrawingView) imageView).setText(text);
        ((NiuDrawingView) imageView).invalidateTextView(imageView.getWidth() / 2, imageView.getHeight() / 2);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the bitmap's pixels. The null check covers the res_id path, a missing file and a
        // failed decode.
        if (imageBitmap != null)
        {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }
}
