/*
 * Starts the home activity, waits until the hot-deal block is shown, then walks the window's view
 * tree printing the visible non-empty texts and renders the whole decor view into a PNG file whose
 * path it prints.
 */
package com.CalnoNor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches NavigationDrawer against the store stand-in, waits for the home screen,
 * prints the texts on screen and writes a screenshot (mvn test -Dtest=Launch).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends StoreTest {

    @Test
    public void start() throws Exception {
        NavigationDrawer activity = Robolectric.setupActivity(NavigationDrawer.class);
        until(() -> activity.findViewById(R.id.llHotDeal) != null
                && activity.findViewById(R.id.llHotDeal).isShown());
        // The condition only turns true once 1.5 s of wall-clock time has passed, giving images
        // and the strip's layout time to arrive before the capture.
        long settled = System.currentTimeMillis() + 1500; // images and the strip's layout
        until(() -> System.currentTimeMillis() > settled);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height, so this needs the window to have been measured first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The folder comes from the screenshot.dir system property, defaulting to
        // target/screenshots relative to the working directory; mkdirs creates it when absent.
        File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), "home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk; a view that is not shown returns at once, so its whole subtree is skipped.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
