/*
 * Stateless static helpers that test, set and clear bits in an int; for example,
 * removeFlags(0b111, 0b010) gives 0b101.
 */
package cn.priladex.media;

/**
 * Bit-set helpers for role privileges and room modes.
 */
public final class RolePrivilege {

	private RolePrivilege() {
	}

	/**
	 * True when every bit of flags is set in bits (so no flags at all is always true).
	 */
	public static boolean hasFlags(int bits, int flags) {
		return (bits & flags) == flags;
	}

	public static int addFlags(int bits, int flags) {
		return bits | flags;
	}

	public static int removeFlags(int bits, int flags) {
		return bits & ~flags;
	}
}
