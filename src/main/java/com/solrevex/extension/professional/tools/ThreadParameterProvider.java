package com.solrevex.extension.professional.tools;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.license.ConstraintNotRestrictedException;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.constraints.Constraint;
import com.solrevex.studio.internal.ParameterServiceProvider;

/**
 * Gives the studio the number of threads and of parallel background processes that the active license allows.
 */
public class ThreadParameterProvider implements ParameterServiceProvider {

	@Override
	public int getNumberOfThreads() {
		return getNumberOfAllowedThreads();
	}

	@Override
	public int getNumberOfParallelProcesses() {
		return getNumberOfAllowedParallelProcesses();
	}

	/**
	 * The number of threads the active license allows, at least one. A license without a thread limit allows one
	 * thread per processor.
	 */
	public static int getNumberOfAllowedThreads() {
		return Math.max(1, getAllowed(LicenseConstants.THREAD_CONSTRAINT));
	}

	/**
	 * The number of processes that may run in the background at once under the active license; 0 means none. A
	 * license without such a limit allows one per processor.
	 */
	public static int getNumberOfAllowedParallelProcesses() {
		return Math.max(0, getAllowed(LicenseConstants.PARALLEL_PROCESS_CONSTRAINT));
	}

	private static int getAllowed(Constraint<Integer, Integer> constraint) {
		try {
			Integer allowed = LicenseManagerRegistry.INSTANCE.get()
					.getConstraintValue(ProductConstraintManager.INSTANCE.getProduct(), constraint);
			return allowed == null ? 0 : allowed;
		} catch (ConstraintNotRestrictedException e) {
			return Runtime.getRuntime().availableProcessors();
		}
	}
}
