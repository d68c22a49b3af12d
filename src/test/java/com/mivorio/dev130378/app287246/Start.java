/*
 * Resolves the screen class from a system property, starts the station server, then opens the
 * screen through RadioScreenTester so bound services and started intents run as in the app. The
 * window's root view is then measured and laid out at 720 by 1280, its visible texts printed
 * depth-first, and the same frame drawn to a bitmap and saved as PNG.
 */
package com.mivorio.dev130378.app287246;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here (see README), with AudioService bound and the station
 * stand-in serving: the screen named by -Dscreen (the launcher by default), prints the texts it shows and saves a screenshot as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Activity000");
		// Takes a simple class name in this package; a class that is not an Activity makes
		// asSubclass throw ClassCastException.
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		RadioScreenTester.stations();
		// A null intent opens the screen as the launcher does.
		Activity activity = new RadioScreenTester().start(type, null);
		View root = activity.getWindow().getDecorView();
		// Fixed exact specs give the text walk and the bitmap the same 720 by 1280 frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println("== " + screen + " shows:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/" + screen + ".png");
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so only shown words are printed.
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
