/*
 * Runs the app start the way the launcher does and reports what the user would see: the screen's
 * class, the visible texts of its content, a screenshot, then the same after opening the drawer.
 * Native graphics mode makes the drawing produce real pixels for the PNG files.
 */
package ru.selsator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server up, the launcher intent to FirstRunActivity,
 * then the screen it routes to; prints the texts that screen shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        View root = main.getWindow().getDecorView();
        print(main.findViewById(R.id.content_frame));
        save(root, "target/start.png");
        // The toolbar's menu button opens the drawer; settle() lets it finish before the second
        // screenshot.
        main.findViewById(R.id.toolbarMenuButton).performClick();
        settle();
        save(root, "target/start-drawer.png");
        System.out.println("Its drawer:");
        // Child 1 of the drawer layout is the drawer panel; child 0 holds the screen content.
        print(((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1));
    }

    private static void save(View root, String path) throws Exception {
        // The bitmap is the size of the laid-out root, so the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible is skipped with all its children, so hidden blocks print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with some text are printed, so empty labels leave no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the lines come out roughly top to bottom as laid out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
