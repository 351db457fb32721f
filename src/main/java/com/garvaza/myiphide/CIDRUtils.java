package com.garvaza.myiphide;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An IPv4 block given as "a.b.c.d/n".
 */
class CIDRUtils {
	private final int prefixLength;
	private final long startAddress;
	private final long endAddress;

	CIDRUtils(String cidr) throws UnknownHostException {
		String[] parts = cidr.split("/");
		prefixLength = Integer.parseInt(parts[1]);
		startAddress = toLong(parts[0]) & mask(prefixLength);
		endAddress = startAddress | (~mask(prefixLength) & 0xFFFFFFFFL);
	}

	boolean isInRange(String ip) throws UnknownHostException {
		long address = toLong(ip);
		return address >= startAddress && address <= endAddress;
	}

	/**
	 * The blocks that together cover this block without the given address: at each prefix length
	 * below this one, the half that does not hold the address.
	 */
	List<String> excludeAddress(String ip) throws UnknownHostException {
		long address = toLong(ip);
		List<String> blocks = new ArrayList<String>();
		for (int length = prefixLength + 1; length <= 32; length++) {
			long other = (address ^ (1L << (32 - length))) & mask(length);
			blocks.add(toText(other) + "/" + length);
		}
		return blocks;
	}

	private static long mask(int length) {
		return (0xFFFFFFFFL << (32 - length)) & 0xFFFFFFFFL;
	}

	private static long toLong(String ip) throws UnknownHostException {
		return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt() & 0xFFFFFFFFL;
	}

	private static String toText(long address) {
		return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
	}
}
