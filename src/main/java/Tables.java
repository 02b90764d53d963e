/** Constant integer tables. */
public interface Tables {
	int[][] tables = initTables();

	/**
	 * Only the returned 14-row table is kept; the first array built here is discarded.
	 */
	static int[][] initTables() {
		int[][] table = new int[][] { new int[] { 60, 160, 750 }, new int[] { 90, 150, 1300 },
				new int[] { 120, 160, 1500 }, new int[] { 150, 170, 1800 }, new int[] { 175, 155, 2100 } };
		return new int[][] { new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 },
				new int[] { 1, 5, 5 }, new int[] { 30, 40, 5 }, new int[] { 2, 5, 3 }, new int[] { 2, 5, 3 },
				new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 },
				new int[] { 3, 20, 5 }, new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 } };
	}
}
