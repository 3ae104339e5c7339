package com.example.davide.myapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does, in Robolectric (its host here), against the server stand-in:
 * mvn test -Dtest=AppLauncher. It prints what MapActivity shows and saves it as
 * target/MapActivity.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StandIn.useServer();
        MapActivity activity = StandIn.startMap();
        Button btnDate = activity.findViewById(R.id.btnDate);
        StandIn.waitUntil(() -> !btnDate.getText().toString().equals("Date"));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            entries.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        System.out.println("MapActivity: " + activity.getSupportActionBar().getTitle()
                + "\n  date button: " + btnDate.getText()
                + "\n  dates on the seek bar: " + (((SeekBar) activity.findViewById(R.id.verticaleDate)).getMax() + 1)
                + "\n  drawer: " + entries);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/MapActivity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
