/*
 * Checks how AspectRatioImageView measures itself under Robolectric. Each test builds the view
 * from an attribute set and gives it a 100x50 drawable, so its ratio is 2:1. It then measures the
 * view with exact specs and compares the measured size. The first test covers the fit flags alone.
 * The others add a width ratio and an id to measure against, and check whether a matching ancestor
 * limits the space.
 */
package com.solleno.mggtp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view showing a 100x50 drawable, with the given fit flags and optional ancestor cap. */
	private static AspectRatioImageView view(String fit, String widthRatio) {
		return view(fit, widthRatio, "@android:id/content");
	}

	private static AspectRatioImageView view(String fit, String widthRatio, String relativeTo) {
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
		if (widthRatio != null)
			b.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectRelativeTo, relativeTo);
		AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), b.build());
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(100);
		d.setIntrinsicHeight(50);
		v.setImageDrawable(d);
		return v;
	}

	private static void measure(AspectRatioImageView v, int width, int height) {
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void fitFlagsChooseWhichSideFollowsTheDrawableRatio() {
		AspectRatioImageView width = view("width", null);
		measure(width, 300, 400);
		assertEquals(300, width.getMeasuredWidth());
		// The width stays 300, and the height is 300 / 2 = 150, whatever the 400 offered.
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null);
		measure(height, 300, 100);
		// The height stays 100, and the width is 100 x 2 = 200.
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		// Both flags keep the whole drawable inside the space: the smaller scale wins.
		AspectRatioImageView both = view("width|height", null);
		measure(both, 300, 400);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void namedAncestorScaledByTheRatioCapsTheSpace() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView v = view("width|height", "0.5");
		ancestor.addView(v);
		// The 400 by 400 ancestor times 0.5 limits the space to 200 by 200. Fitting 2:1 inside
		// that gives 200 by 100.
		measure(v, 300, 400);
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());
	}

	@Test
	public void anIdThatNamesNoAncestorLeavesTheSpaceUncapped() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView v = view("width|height", "0.5", "@android:id/list");
		// The view's parent has the content id, not list, so no ancestor matches. The 300 by 400
		// space then gives 300 by 150, as in the first test.
		activity.setContentView(v);
		measure(v, 300, 400);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}
}
