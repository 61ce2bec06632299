package com.solleno.mggtp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens. It sets the screen's content and toolbar, offers Up when the
 * screen names a parent that exists, and calls the screen's hooks for the toolbar colours and the
 * delayed ad load once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	public static class ThemeChecker {
		/** The app has one theme, a material one. */
		public boolean isThemeSelected(Context context, String themeName) {
			return "material".equals(themeName);
		}
	}

	private Class<?> parentClass;

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Fully qualified names of the screens Up may lead to; the first that exists is used. */
	public abstract String[] getParentClassNamesArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) setSupportActionBar(toolbar);
		}

		for (String name : getParentClassNamesArray()) {
			try {
				parentClass = Class.forName(name);
				break;
			} catch (ClassNotFoundException e) {
			}
		}
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && parentClass != null);

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The music controls are inflated late in the screen's onCreate, so the toolbar colour is
	 * handed to them only now.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends each screen's onCreateOptionsMenu; true shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * toolbarColor is the colour behind the toolbar; titleColor is the colour of its text, or -1
	 * to take it from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && parentClass != null) {
			startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
