package com.garvaza.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** The route arithmetic that keeps the proxy's address out of the tunnel. */
public class CIDRUtilsTest {

	@Test
	public void rangeIncludesBothEndsOnly() throws Exception {
		CIDRUtils block = new CIDRUtils("196.0.0.0/6");
		assertTrue(block.isInRange("196.0.0.0"));
		assertTrue(block.isInRange("199.255.255.255"));
		assertFalse(block.isInRange("195.255.255.255"));
		assertFalse(block.isInRange("200.0.0.0"));
		// a host address given with its prefix stands for its whole block
		assertTrue(new CIDRUtils("10.1.2.3/8").isInRange("10.200.0.1"));
		assertTrue(new CIDRUtils("0.0.0.0/0").isInRange("255.255.255.255"));
	}

	@Test
	public void excludedAddressLeavesTheRestCovered() throws Exception {
		CIDRUtils block = new CIDRUtils("196.0.0.0/6");
		List<String> parts = block.excludeAddress("198.51.100.7");

		assertEquals(26, parts.size());
		assertEquals("198.51.100.6/32", parts.get(parts.size() - 1));
		long covered = 0;
		for (String part : parts) {
			CIDRUtils p = new CIDRUtils(part);
			assertFalse(part, p.isInRange("198.51.100.7"));
			assertTrue(part, block.isInRange(part.split("/")[0]));
			covered += 1L << (32 - Integer.parseInt(part.split("/")[1]));
		}
		// the halves don't overlap, so only the one address is missing
		assertEquals((1L << 26) - 1, covered);
	}
}
