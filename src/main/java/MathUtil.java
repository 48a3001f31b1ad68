public final class MathUtil {

	/**
	 * Integer square root, rounded down. Negative values give 0.
	 */
	public static int sqrt(final int n) {
		int root = 0;
		while ((root + 1) * (root + 1) <= n) {
			++root;
		}
		return root;
	}

	public static int sumOf(final int a, final int b) {
		return a + b;
	}

	public static int square(final int n) {
		return n * n;
	}
}
