/*
 * A run to look at, not a check. It starts the local store server and launches MainActivity in
 * Robolectric with native graphics on a 360×1150dp screen. It polls the main looper until a shown
 * list has more than two entries, then lays out the window, prints its visible texts and saves a
 * PNG of it.
 */
package com.valnedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import example.store.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the store stand-in, launches MainActivity under Robolectric, waits
 * for the handpick list, prints the screen's texts and writes target/start.png.
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1150dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		StoreServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Waits at most 300 × 50 ms = 15 s. On timeout it goes on without failing.
		for (int i = 0; i < 300 && !listLoaded(root); i++) {
			Thread.sleep(50);
			// Runs the main-looper tasks that the background loads posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Let the images arrive.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Measures and lays out again at the exact window size so that content that arrived late
		// is placed before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to target/start.png");
	}

	private static boolean listLoaded(View view) {
		// Only a shown list counts; the search stops at the first list that qualifies.
		if (view instanceof ListView && view.isShown()) {
			return ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 2;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (listLoaded(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		// Skips hidden views and views clipped off screen, together with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		// Empty texts are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
