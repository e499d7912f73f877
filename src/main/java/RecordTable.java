/*
 * Holds a grid of rows by columns cells, each a string value with an int priority, and stores the
 * whole grid as record 1 of the RecordStore named storeName. The constructor loads that record
 * only when its stored row count, column count and ascending flag match the arguments. Otherwise
 * it deletes the store and writes a grid filled with the given default value and priority.
 * setEntry and insertSorted change only memory; save writes the grid back over record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordTable {
	private int rows;
	private int columns;
	private boolean ascending;
	private String[][] values;
	private int[][] priorities;
	private String storeName;

	public RecordTable(String storeName, String value,
			int priority, int rows, int columns, boolean ascending) throws Exception
	{
		this.storeName = storeName;
		this.rows = rows;
		this.columns = columns;
		this.ascending = ascending;
		boolean create = false;
		RecordStore rs;	
		// If the store cannot be opened, it is deleted and reopened empty, and create forces a
		// default grid.
		try
		{
			rs = RecordStore.openRecordStore(storeName,true);
		}
		catch(Exception e)
		{
			RecordStore.deleteRecordStore(storeName);
			rs = RecordStore.openRecordStore(storeName,true);
			create = true;
		}
		try
		{
			// Record 1 layout: rows byte, columns byte, ascending boolean, then each cell in
			// row-major order as a UTF string followed by an int.
			if(rs.getNumRecords() != 0)
			{
				ByteArrayInputStream bin;
				DataInputStream in;
				bin = null;
				in = null;
				byte[] data = rs.getRecord(1);			
				try
				{
					bin = new ByteArrayInputStream(data);
					in = new DataInputStream(bin);
					byte numColumns, numRows;
					boolean asc;
					numRows = in.readByte();
					numColumns = in.readByte();
					asc = in.readBoolean();
					if (numRows == rows && numColumns == columns
							&& ascending == asc)
					{
						this.values = new String[rows][];
						this.priorities = new int[rows][];
						for (int row = 0; row < rows; row++)
						{
							this.values[row] = new String[columns];
							this.priorities[row] = new int[columns];
							for (int col = 0; col < columns; col++)
							{
								this.values[row][col] = in.readUTF();
								this.priorities[row][col] = in.readInt();
							}
						}
						in.close();
						in = null;
						bin = null;
					}
					else
					{
						in.close();
						in = null;
						bin = null;
						// The store is closed before deletion, since MIDP refuses to delete an
						// open record store.
						rs.closeRecordStore();
						// Tabelle muss neu erzeugt werden
						RecordStore.deleteRecordStore(storeName);
						rs = RecordStore.openRecordStore(storeName,true);
						create = true;
					}
				}
				catch (Exception e)
				{
					rs.closeRecordStore();
					// Tabelle muss neu erzeugt werden
					RecordStore.deleteRecordStore(storeName);
					rs = RecordStore.openRecordStore(storeName,true);
					create = true;
				}
				finally
				{
					if (in != null)
						in.close();
					in = null;
					bin = null;
				}
			}

			// In a freshly emptied store, addRecord returns id 1, which is the record that save
			// later overwrites.
			if (rs.getNumRecords() == 0 || create)
			{
				// Standard-Tabelle aufbauen
				values = new String[rows][];
				priorities = new int[rows][];
				for (int row = 0; row < rows; row++)
				{
					values[row] = new String[columns];
					priorities[row] = new int[columns];
					for (int col = 0; col < columns; col++)
					{
						values[row][col] = value;
						priorities[row][col] = priority;
					}
				}			
				byte[] data = serialize();
				rs.addRecord(data, 0, data.length);							
			}
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/**
	 * Requires record 1 to exist, as the constructor guarantees.
	 */
	public void save() throws Exception
	{
		RecordStore rs;
		rs = RecordStore.openRecordStore(storeName,true);
		try
		{
			byte[] data = serialize();
			rs.setRecord(1, data, 0, data.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}
	
	private byte[] serialize() throws Exception
	{
		ByteArrayOutputStream bout = null;
		DataOutputStream out;
		try
		{
			bout = new ByteArrayOutputStream();
			out = new DataOutputStream(bout);
			// Only the low 8 bits of rows and columns are stored. writeUTF throws on a null value.
			out.writeByte(rows);
			out.writeByte(columns);
			out.writeBoolean(ascending);
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < columns; col++)
				{
					out.writeUTF(values[row][col]);
					out.writeInt(priorities[row][col]);
				}
			}
			return bout.toByteArray();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (bout != null)
				bout.close();
			bout = null;
			out = null;			
		}			
	}
	
	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	/**
	 * Compares only with the last column: when ascending is true it checks for a larger priority,
	 * otherwise for a smaller one.
	 */
	public boolean isBeyondLast(int row, int priority)
	{
		int lastPriority = priorities[row][columns - 1];
		if (ascending)
			return priority > lastPriority;
		else
			return priority < lastPriority;
	}

	public String getValue(int row, int column) {
		return values[row][column];
	}

	public int getPriority(int row, int column) {
		return priorities[row][column];
	}

	/**
	 * Writes the cell as given, without reordering the row.
	 */
	public void setEntry(int row, int column, String value,
			int priority) {
		this.values[row][column] = value;
		this.priorities[row][column] = priority;
	}
	

	public void insertSorted(int row, String newValue, int newPriority)
	{
		// Null or empty values become one space, so serialize never sees null.
		if (newValue == null || newValue.equals(""))
			newValue = " ";
		// Scans leftward from the last column past entries the new priority should precede. An
		// equal priority stops the scan, so a new entry goes after existing ties.
		int insertPos = columns - 1;
	 	if (ascending)
		{
			while (insertPos >= 0 && newPriority > priorities[row][insertPos])
			{
				insertPos--;
			}	
		}
		else
		{
			while (insertPos >= 0 && newPriority < priorities[row][insertPos])
			{
				insertPos--;
			}
		}
		// Example with ascending true and row priorities [10,5,1], inserting 7: the scan passes 1
		// and 5 and stops at 10 with insertPos 0, which becomes 1. The shift drops 1, giving
		// [10,7,5].
		insertPos++;
		for (int i = columns - 2; i >= insertPos; i--)
		{
			this.values[row][i + 1] = this.values[row][i];
			this.priorities[row][i + 1] = this.priorities[row][i];
		}
		// insertPos equals columns when the new entry ranks after every cell, and the row then
		// stays unchanged.
		if (insertPos < columns)
		{
			this.values[row][insertPos] = newValue;
			this.priorities[row][insertPos] = newPriority;
		}		
	}
}
