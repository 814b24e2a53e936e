package com.pelsanix.snr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelsanix.snr.ui.activity.SplashActivity;
import com.pelsanix.snr.ui.activity.ble.BleMainActivity;
import com.pelsanix.snr1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app in Robolectric as Android would (CApplication, then
 * the launcher SplashActivity), lands on the BLE device list, searches with a meter stand-in
 * nearby, saves a PNG of the screen and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        AppDriver.phoneReady();
        AppDriver.flowMeterNearby();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BleMainActivity list = AppDriver.next(splash, BleMainActivity.class);
        AppDriver.click(list, R.id.btn_search_bluetooth);
        AppDriver.settle(1000);
        // Together the two settles give at least 11.5 s of looper time, more than the 11 s that
        // BleFlowTest idles for the search to end.
        AppDriver.settle(10500);

        View screen = list.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its width and height fit the qualifier's
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property start.png chooses the file, else target/screen.png under the working
        // directory; it is made absolute so the printed path is complete.
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
        System.out.println("Texts on screen:\n" + AppDriver.screenText(list));
    }
}
