/*
 * Tests for the app's privacy, licence, trial and ad rules on a 1280x800 landscape screen, each
 * starting from a fresh launch through AppHost. The trial and ad rules depend on stored start
 * times, so two helpers write those times back into shared preferences to make the app see an
 * older install or trial without waiting.
 */
package ch.cec.ircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.trial.TrialManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppShellTest {

	/**
	 * A long, so that days * DAY is computed in long: 16 days gives 1,382,400,000 ms, which int
	 * arithmetic would overflow past 24 days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The first start asks for the privacy policy; accepting it is remembered. */
	@Test
	public void firstStartAsksForThePrivacyPolicyAndRemembersTheAcceptance() {
		MainActivity main = AppHost.launch();
		assertFalse(IRControlApplication.getInstance().isPrivacyAccepted());
		Activity dialog = null;
		for (Activity opened : AppHost.opened) {
			if (opened instanceof DialogActivity) {
				dialog = opened;
			}
		}
		// The message lists the activities the launch opened, so a failure shows what appeared
		// instead of the dialog.
		assertTrue(String.valueOf(AppHost.opened), dialog != null);
		// The click runs on the test thread without settling, so acceptance must be recorded
		// synchronously for the next assertion to hold.
		AppHost.findText(dialog.getWindow().getDecorView(), "Accept").performClick();
		assertTrue(IRControlApplication.getInstance().isPrivacyAccepted());
	}

	/** The free variant has no licence: the licence server refuses and the store's purchase answers unpaid. */
	@Test
	public void licenceScreenRefusesAnUnpaidPurchase() {
		MainActivity main = AppHost.launch();
		assertFalse(LicenseChecker.isValid());
		assertFalse(IRControlApplication.getInstance().isLicensed());
		// Opened directly with no intent, not through the app's navigation.
		Activity licence = AppHost.start(PackageLicenseActivity.class, null);
		String shown = AppHost.texts(licence.getWindow().getDecorView());
		assertTrue(shown, shown.contains("trial has ended"));
		AppHost.findText(licence.getWindow().getDecorView(), "Buy License").performClick();
		assertTrue(AppHost.texts(licence.getWindow().getDecorView()).contains("could not be completed"));
		assertFalse(TrialManager.isLicensed());
	}

	/** The ipac trial runs 15 days from its start and cannot be started again later. */
	@Test
	public void trialEndsFifteenDaysAfterItsStart() {
		AppHost.launch();
		TrialManager.startTrial();
		assertTrue(TrialManager.isTrialActive());
		// Right after the start, 14 days are counted as remaining.
		assertEquals(14, TrialManager.getRemainingTrialDays());
		ipacStartedDaysAgo(16);
		// With the trial back-dated 16 days, starting again must not reset it.
		TrialManager.startTrial();
		assertFalse(TrialManager.isTrialActive());
		assertEquals(0, TrialManager.getRemainingTrialDays());
	}

	/** Ads come with the age of the free install: none in the first five days, the banner slot after twenty. */
	@Test
	public void freeVariantShowsTheAdBannerSlotOnceTheInstallIsOld() {
		AppHost.launch();
		// A fresh install is at level 1.
		assertEquals(1, IRControlApplication.getInstance().getTroubleLevel());
		installedDaysAgo(21);
		// The install date is cached, so it is reloaded after rewriting the preference.
		IRControlApplication.getInstance().loadInstallDate();
		assertEquals(4, IRControlApplication.getInstance().getTroubleLevel());
		// A second launch builds the main page at the new level, where the banner slot is
		// expected.
		MainActivity main = AppHost.launch();
		assertTrue(find(main.getWindow().getDecorView(), com.google.android.gms.ads.AdView.class));
	}

	/**
	 * Depth-first search of the view tree for any view of the given type.
	 */
	private static boolean find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (find(((ViewGroup) view).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Back-dates the stored trial start by the given days.
	 */
	private static void ipacStartedDaysAgo(int days) {
		IRControlApplication.getInstance().getSharedPreferences("ipacSettings", 0).edit()
				.putLong("ipac", new Date().getTime() - days * DAY).commit();
	}

	/**
	 * Back-dates the stored install time; loadInstallDate must run afterwards.
	 */
	private static void installedDaysAgo(int days) {
		IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).edit()
				.putLong("InstallationTime", new Date().getTime() - days * DAY).commit();
	}
}
