package secret.applock.lockpattern;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LockPatternUtils {

	private LockPatternUtils() {
	}

	/**
	 * Hex SHA-1 (40 lower-case digits) of the pattern's cell indexes, one byte per cell (row * 3 +
	 * column). For example the pattern (0,0) (0,1) (0,2) (1,2) hashes the bytes 0 1 2 5.
	 */
	public static String patternToSha1(List<LockPatternView.Cell> pattern) {
		byte[] ids = new byte[pattern.size()];
		for (int i = 0; i < ids.length; i++) {
			// Ids run from 0 to 8, so each one fits in a byte.
			ids[i] = (byte) pattern.get(i).getId();
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Signum 1 keeps the digest positive, and %040x pads with leading zeros to exactly 40
			// digits.
			return String.format("%040x", new BigInteger(1, md.digest(ids)));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A random pattern of the given number of cells (1 to 9) that a finger can redraw exactly: a
	 * cell is never placed after one it lies across from while the cell between them is unused,
	 * because drawing that line would take in the middle cell too.
	 */
	public static ArrayList<LockPatternView.Cell> genCaptchaPattern(int size) {
		Random random = new Random();
		boolean[][] used = new boolean[3][3];
		ArrayList<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();

		LockPatternView.Cell last = new LockPatternView.Cell(random.nextInt(3), random.nextInt(3));
		used[last.getRow()][last.getColumn()] = true;
		result.add(last);

		// The loop stops at 9 because no unused cell would remain. A size of 1 or less still gives
		// the one starting cell.
		while (result.size() < size && result.size() < 9) {
			ArrayList<LockPatternView.Cell> candidates = new ArrayList<LockPatternView.Cell>();
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					if (used[row][column])
						continue;
					int dRow = row - last.getRow();
					int dColumn = column - last.getColumn();
					// This is true when the cell is two steps away along a row, column or
					// diagonal. For example, last (0,0) and candidate (2,2) have middle (1,1).
					boolean jumpsOver = (Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0);
					if (jumpsOver && !used[last.getRow() + dRow / 2][last.getColumn() + dColumn / 2])
						continue;
					candidates.add(new LockPatternView.Cell(row, column));
				}
			}
			// candidates is never empty here. A cell skipped for a jump has an unused middle cell,
			// and that cell is adjacent, so it is a candidate.
			last = candidates.get(random.nextInt(candidates.size()));
			used[last.getRow()][last.getColumn()] = true;
			result.add(last);
		}
		return result;
	}
}
