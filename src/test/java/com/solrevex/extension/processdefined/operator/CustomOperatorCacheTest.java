/*
 * Checks the inner cache's capacity: with the default setting, twenty puts keep every key, and a
 * size of -1 stores nothing at all.
 */
package com.solrevex.extension.processdefined.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.solrevex.tools.ParameterService;

/** The operators' process and template caches hold as many entries as the cache-size setting names. */
class CustomOperatorCacheTest {

	@Test
	void cacheOfTheStandardSizeKeepsTwentyEntries() {
		CustomOperatorCache.InnerCache<String> cache = new CustomOperatorCache.InnerCache<>();
		for (int i = 0; i < 20; i++) {
			cache.put("/op" + i, "process " + i);
		}
		assertEquals("process 0", cache.get("/op0"));
		// /op0 was read just before this twenty-first put, which is why /op1 and not /op0 is
		// expected to drop out.
		cache.put("/op20", "process 20");
		assertEquals(null, cache.get("/op1"));
	}

	@Test
	void cacheOfANegativeSizeCachesNothing() {
		ParameterService.setParameterValue("solrevex.custom_operators.cache_size", "-1");
		try {
			CustomOperatorCache.InnerCache<String> cache = new CustomOperatorCache.InnerCache<>();
			cache.put("/op0", "process 0");
			assertEquals(null, cache.get("/op0"));
		} finally {
			// Setting the value back to null restores the default for other tests, even when the
			// assertion fails.
			ParameterService.setParameterValue("solrevex.custom_operators.cache_size", null);
		}
	}
}
