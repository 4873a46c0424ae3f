package com.solrevex.extension.interactivity.gui.wizard.tools;

import com.solrevex.altair.license.AltairLicenseException;
import com.solrevex.altair.license.AltairLicenseTools;
import com.solrevex.altair.license.ReleasableAltairUnits;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This Utility handles the automatic release and re-activation of licenses.
 * Every usage of a license is to be registered via {@link #requireLicense(Object)}.
 * The usage object can be completely arbitrary, its reference will be used to distinguish multiple usages.
 * Once it is no longer used, it must be removed via {@link #releaseLicense(Object)}.
 *
 * Once all usages are removed, the license will be freed after a delay to avoid too many
 * repeated activations and deactivations when the license is used repeatedly in a short time.
 *
 */
public class LicenseUsageTracker<T> {

	/**
	 * Used by the two-argument constructor. During this many seconds after the last usage is
	 * removed, a new usage can reuse the held units without a new checkout.
	 */
	private static final int DEFAULT_RELEASE_DELAY_SECONDS = 60;

	/**
	 * Usages are compared by reference. Two equal but distinct objects count as two usages.
	 * Registering the same reference twice counts once, so a single release removes it.
	 */
	private final Set<T> licenseUsage = Collections.newSetFromMap(new IdentityHashMap<>());
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(0);

	private final int altairUnits;
	private final String featureName;
	private final int delayedReleaseSeconds;

	private ReleasableAltairUnits releasableAltairUnits = null;

	public LicenseUsageTracker(String featureName, int altairUnits) {
		this(featureName, altairUnits, DEFAULT_RELEASE_DELAY_SECONDS);
	}

	public LicenseUsageTracker(String featureName, int altairUnits, int delayedReleaseSeconds) {
		this.featureName = featureName;
		this.altairUnits = altairUnits;
		// A negative delay is clamped to 0, so the release task is scheduled to run immediately.
		this.delayedReleaseSeconds = Math.max(0, delayedReleaseSeconds);
	}

	public synchronized void requireLicense(T usage) throws AltairLicenseException {
		if (licenseUsage.isEmpty()) {
			// no usage is registered: the units may still be held (release not yet run) and valid,
			// otherwise they have to be checked out again
			acquireLicenseIfNeeded();
		}
		// The usage is added only after acquisition succeeded. A failed checkout leaves the set
		// empty, so the next call tries again.
		licenseUsage.add(usage);
	}

	public synchronized void releaseLicense(T usage) {
		licenseUsage.remove(usage);
		if (licenseUsage.isEmpty()) {
			// if no usage exists anymore, release the units after the delay, after verifying that there is really no continued usage.
			timer.schedule(this::releaseIfNotUsed, delayedReleaseSeconds, TimeUnit.SECONDS);
		}
	}

	private synchronized void acquireLicenseIfNeeded() throws AltairLicenseException {
		if (releasableAltairUnits == null || !releasableAltairUnits.isValid()) {
			acquireLicense();
		}
	}

	private synchronized void acquireLicense() throws AltairLicenseException {
		try {
			// Invalid units still held are released first. The finally block attempts the checkout
			// even if that release throws.
			releaseLicense();
		} finally {
			releasableAltairUnits = AltairLicenseTools.checkoutUnits(featureName, altairUnits);
		}
	}

	private synchronized void releaseIfNotUsed() {
		// This is checked again under the lock because a usage may have been registered during the
		// delay.
		if (licenseUsage.isEmpty()) {
			releaseLicense();
		}
	}

	private synchronized void releaseLicense() {
		if (releasableAltairUnits != null) {
			releasableAltairUnits.release();
			releasableAltairUnits = null;
		}
	}

}
