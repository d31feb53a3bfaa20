/*
 * Hosts BaseFragment and EulaDialogFragment in a bare Robolectric FragmentActivity to check both
 * ways a DialogFragment can appear.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

	/** The screens' base is a DialogFragment: a page in a container stays a page, show() makes a dialog. */
	@Test
	public void pageInContainerAndDialogWhenShown() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		FrameLayout container = new FrameLayout(activity);
		// Any id works here as long as add() below names the same one.
		container.setId(4711);
		activity.setContentView(container);

		BaseFragment page = new BaseFragment();
		// commitNow attaches the fragment synchronously, so its fields can be asserted straight
		// after.
		activity.getSupportFragmentManager().beginTransaction().add(4711, page, "page").commitNow();
		assertNull(page.getDialog());
		assertFalse(page.getShowsDialog());
		assertNotNull(page.dataStore);
		assertNotNull(page.locale);

		EulaDialogFragment eula = EulaDialogFragment.newInstance(null);
		eula.show(activity.getSupportFragmentManager(), "eula");
		// show() commits asynchronously, so the dialog exists only after the main looper has run.
		ShadowLooper.idleMainLooper();
		assertTrue(eula.getDialog().isShowing());
	}
}
