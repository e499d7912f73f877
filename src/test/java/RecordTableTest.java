/*
 * Tests RecordTable's sorted insert, its comparison with the last entry, saving and reading back
 * through the record store, and the replacing of a stored table whose shape differs. Each test
 * uses its own store name, and the constructor takes store name, default value and default
 * priority, then a 1 and the column count, then the order flag.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class RecordTableTest {
	@Before
	public void startPhone() throws Exception {
		Phone.start();
	}

	/**
	 * Row 0 as value and priority pairs.
	 */
	private static String entries(RecordTable t) {
		String s = "";
		for (int i = 0; i < t.getColumns(); i++) s += t.getValue(0, i) + t.getPriority(0, i) + " ";
		return s;
	}

	@Test
	public void insertSortedKeepsTheOrderAndPushesOutTheLast() throws Exception {
		RecordTable high = new RecordTable("High", "x", 0, 1, 3, true);
		high.insertSorted(0, "a", 5);
		high.insertSorted(0, "b", 9);
		high.insertSorted(0, "c", 7);
		assertEquals("b9 c7 a5 ", entries(high));
		high.insertSorted(0, "d", 1);
		high.insertSorted(0, "e", 8);
		assertEquals("b9 e8 c7 ", entries(high));
		// With false the lowest comes first, so d1 goes to the front and b9 falls out.
		RecordTable low = new RecordTable("Low", "x", 100, 1, 3, false);
		low.insertSorted(0, "a", 5);
		low.insertSorted(0, "b", 9);
		low.insertSorted(0, "c", 7);
		low.insertSorted(0, "d", 1);
		assertEquals("d1 a5 c7 ", entries(low));
	}

	@Test
	public void isBeyondLastComparesWithTheLastEntry() throws Exception {
		// The comparison is strict: on a table of defaults at 50, only 51 beats it going high and
		// only 49 going low.
		RecordTable high = new RecordTable("HighLast", "x", 50, 1, 3, true);
		assertTrue(high.isBeyondLast(0, 51));
		assertFalse(high.isBeyondLast(0, 50));
		RecordTable low = new RecordTable("LowLast", "x", 50, 1, 3, false);
		assertTrue(low.isBeyondLast(0, 49));
		assertFalse(low.isBeyondLast(0, 50));
	}

	@Test
	public void savedTableIsReadBack() throws Exception {
		RecordTable table = new RecordTable("Saved", "x", 0, 1, 3, true);
		table.insertSorted(0, "a", 5);
		table.insertSorted(0, "b", 9);
		table.save();
		// The third place was never filled, so it reads back as the default x0.
		assertEquals("b9 a5 x0 ", entries(new RecordTable("Saved", "x", 0, 1, 3, true)));
	}

	@Test
	public void storedTableOfAnotherShapeIsReplacedByTheDefaults() throws Exception {
		// A table saved with four columns is not read by one with three, which gets its own
		// defaults while the store keeps one record.
		RecordTable old = new RecordTable("Shape", "x", 0, 1, 4, true);
		old.insertSorted(0, "a", 5);
		old.save();
		RecordTable other = new RecordTable("Shape", "y", 1, 1, 3, true);
		assertEquals("y1 y1 y1 ", entries(other));
		RecordStore rs = RecordStore.openRecordStore("Shape", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		// A table opened with false as its last argument also reads back only its own defaults.
		other.save();
		assertEquals("z2 z2 z2 ", entries(new RecordTable("Shape", "z", 2, 1, 3, false)));
	}
}
