/*
 * Robolectric checks of MainActivity at start: the action bar title, four radio buttons with the
 * hot one checked, and a start drawer locked closed with one child. They also check that the
 * checked tab survives a recreate, that the detailapp extra opens the manager tab, and that an
 * uninstall dialog appears when a package of a given name is installed. Each test builds a new
 * activity with setup(). StoreTestSupport restarts the store server and clears the app's
 * singletons before each test, so no state carries over between tests.
 */
package com.valnedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnedor.ui.manager.ManagerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, and the old-version check. */
public class MainActivityTest extends StoreTestSupport {

	@Test
	public void startShowsActionBarTabsAndLockedDrawer() {
		// setup() runs create, start and resume, so the start-up dialog check has already happened
		// when the asserts run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView title = (TextView) activity.getSupportActionBar().getCustomView();
		assertEquals("应用商店", title.getText().toString());
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.rg_main_home);
		assertEquals(4, group.getChildCount());
		assertEquals(R.id.rb_main_hot, group.getCheckedRadioButtonId());
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		FrameLayout start = (FrameLayout) activity.findViewById(R.id.start_drawer);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
		assertFalse(drawer.isDrawerOpen(start));
		// The locked start drawer is closed but already holds one child view.
		assertEquals(1, start.getChildCount());
		// no old version installed: no dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recreatedActivityAddsNoTabTwice() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.rb_main_manager).performClick();
		// Recreates after switching to the manager tab. The asserts check that the content area
		// did not gain the tab's views a second time and that the manager button stays checked.
		controller.recreate();
		ViewGroup content = (ViewGroup) controller.get().findViewById(R.id.main_content);
		assertEquals(2, content.getChildCount());
		assertEquals(R.id.rb_main_manager, ((RadioGroup) controller.get().findViewById(R.id.rg_main_home)).getCheckedRadioButtonId());
	}

	@Test
	public void detailappExtraOpensManagerTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("detailapp", "detailapp");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.rg_main_home);
		assertEquals(R.id.rb_main_manager, group.getCheckedRadioButtonId());
		// The manager tab's fragment is the first one the activity holds.
		assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ManagerFragment);
	}

	@Test
	public void oldVersionIsOfferedForUninstall() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.guoplay";
		// Registers the package with Robolectric's package manager so that the activity's start-up
		// check finds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so that the click's intent and the dismissal happen before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The positive button asks the system to delete that package through a package: URI.
		assertEquals("package:com.guoplay", uninstall.getDataString());
		assertFalse(dialog.isShowing());

		// The package is still registered, because the delete intent was only recorded, so a new
		// activity shows the dialog again.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only closes the dialog and starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
