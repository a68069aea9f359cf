/*
 * Starts whichever activity the manifest declares as launcher, on a store loaded from the seed
 * file and with no signed-in user, then renders it the way a device would. The decor view is drawn
 * into a bitmap saved as target/start.png, and its visible texts are printed with the launcher's
 * name and the seed used. Native graphics mode makes the drawing produce real pixels instead of
 * empty bitmaps. The checks at the end tie the login buttons' visibility to the seed's login
 * options.
 */
package com.brarolia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the manifest's launcher activity on the seed data (stubs/seed.json, or the
 * file named by -Dfirestore.seed), saves target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheLoginOptionsOfTheConfig() throws Exception {
        // The start command names the seed; in the whole suite the start uses the same file and then lets it go.
        String given = System.getProperty("firestore.seed");
        // A seed named on the command line wins; otherwise the bundled file is used.
        String seedFile = given != null ? given : "stubs/seed.json";
        System.setProperty("firestore.seed", seedFile);
        // The reset runs while the property names the seed file, which is how that file gets
        // loaded into the store.
        FirebaseFirestore.getInstance().clearPersistence();
        if (given == null) System.clearProperty("firestore.seed");
        FirebaseAuth.getInstance().signOut();

        android.content.Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher from the manifest instead of naming a class, so the test follows
        // whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Lets the start-up config reads apply before the screen is drawn and inspected.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, so the image lands under target of the directory the
        // tests run in.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Start screen (" + launcher.getSimpleName() + ", seed " + seedFile + "): " + texts);

        // login_options in the seed: otp and whatsapp on, telegram off
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoginWhatsApp).getVisibility());
        // Telegram login is off in the seed, so its button is GONE rather than only hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnLoginTelegram).getVisibility());
    }

    /**
     * Depth-first in view order; a view that is not VISIBLE is skipped with its whole subtree, so
     * texts of hidden sections never appear.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // An empty text falls back to the hint, so an empty input still lists its hint;
            // buttons count too, being TextViews.
            CharSequence t = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
