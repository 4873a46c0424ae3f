package com.solrevex.extension.processdefined.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The operators' process and template caches hold as many entries as the cache-size setting names. */
class CustomOperatorCacheTest {

	@Test
	void cacheOfTheStandardSizeKeepsTwentyEntries() {
		CustomOperatorCache.InnerCache<String> cache = new CustomOperatorCache.InnerCache<>();
		for (int i = 0; i < 20; i++) {
			cache.put("/op" + i, "process " + i);
		}
		assertEquals("process 0", cache.get("/op0"));
		cache.put("/op20", "process 20");
		assertEquals(null, cache.get("/op1"));
	}
}
