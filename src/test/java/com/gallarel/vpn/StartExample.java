/*
 * Runs the app's start once under Robolectric with native graphics and prints the title, button
 * and server the main screen shows. It then renders the window into target/main-screen.png. Both
 * stub backends are started once for the whole class, and the default HTTPS socket factory is set
 * to trust their certificate before any request goes out.
 */
package com.gallarel.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.Backend;

/**
 * The start (Robolectric is the phone): mvn test -Dtest=StartExample. Starts the stub backend,
 * launches MainActivity, prints what the main screen shows and writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends TestBase {
    /**
     * Kept static so that backendDown can stop both servers after the class finishes.
     */
    private static HttpsServer backend1, backend2;

    @BeforeClass
    public static void backendUp() throws Exception {
        backend1 = Backend.start(PORT1);
        backend2 = Backend.start(PORT2);
        HttpsURLConnection.setDefaultSSLSocketFactory(Backend.sslContext().getSocketFactory());
    }

    @AfterClass
    public static void backendDown() {
        backend1.stop(0);
        backend2.stop(0);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("title:  " + activity.getTitle());
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.main_connect_button)).getText());
        System.out.println("server: " + ((TextView) activity.findViewById(R.id.main_connect_button_text)).getText().toString().replace("\n", ", "));

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 720x1280, the size of a 360x640 dp screen at
        // xhdpi (2x), before drawing; at zero size it would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first, since a new ARGB_8888 bitmap starts fully transparent.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
