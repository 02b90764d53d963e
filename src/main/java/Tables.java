/** Constant integer tables. */
public interface Tables {
	/**
	 * Built once when the interface initializes. It has fourteen rows of three ints; rows 0, 1, 2,
	 * 12 and 13 are equal.
	 */
	int[][] tables = initTables();

	static int[][] initTables() {
		return new int[][] { new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 },
				new int[] { 1, 5, 5 }, new int[] { 30, 40, 5 }, new int[] { 2, 5, 3 }, new int[] { 2, 5, 3 },
				new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 }, new int[] { 3, 20, 5 },
				new int[] { 3, 20, 5 }, new int[] { 3, 20, 6 }, new int[] { 3, 20, 6 } };
	}
}
