/*
 * Keeps a list of models that can also be read as an Android Cursor, so list code and cursor-based
 * adapters can share one object. Columns are the public fields of a model class, read by
 * reflection. initializeColumns sets them, either from the constructor or lazily from the class of
 * the first element when a column is looked up. Moving the cursor stores both a position and the
 * row object, and every typed getter reads the field at the given column index from that stored
 * object. The first field marked with Model.Key or Model.Name is also reachable as the id or name
 * column.
 */
package com.veldatro.android.tools;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class Models<ModelType extends Model> extends ArrayList<ModelType> implements Cursor {
	private static final long serialVersionUID = 1L;

	/**
	 * Row that the typed getters read from; only a successful moveToPosition sets it, so it stays
	 * null until the first move lands on a row.
	 */
	private ModelType object;
	
	/**
	 * Field names in the same order as objectFields, so an index into one matches the other.
	 */
	private List<String> columns;
	
	private Class<? extends Model> modelClass;
	/**
	 * Stays null until initializeColumns runs; updateColumns uses that null to know the columns
	 * still have to be built.
	 */
	private Field[] objectFields;
	
	/**
	 * -1 means before the first row and getCount() means after the last row.
	 */
	private int position = -1;
	
	/**
	 * Index of the first field annotated with Model.Key, or -1 if no field has it; the id aliases
	 * in getColumnIndex resolve to this.
	 */
	private int keyColumn = -1;
	private int nameColumn = -1;
	
	public Models() {
		super();
	}
	
	public Models(int capacity) {
		this();
		ensureCapacity(capacity);
	}
	
	public Models(Class<? extends Model> modelClass) {
		this();
		initializeColumns(modelClass);
	}
	
	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public void close() {
		// close only rewinds to the first row and the list keeps its contents, so requery also
		// just rewinds.
		moveToFirst();
	}

	@Override
	public boolean requery() {
		close();
		return true;
	}

	@Override
	public void deactivate() {}
	
	private void updateColumns() {
		// Columns come from the runtime class of element 0, so a list built with the no-argument
		// constructor has no columns until it holds at least one model.
		if(objectFields == null && getCount() != 0) {
			initializeColumns(get(0).getClass());
		}
	}

	public void initializeColumns(Class<? extends Model> modelClass) {
		this.modelClass = modelClass;
		keyColumn = -1;
		nameColumn = -1;
		
		// getFields returns only public fields, including inherited ones, and their order fixes
		// the column indexes.
		objectFields = modelClass.getFields();
		columns = new ArrayList<String>(objectFields.length);
     	for(Field objectField : objectFields) {
     		columns.add(objectField.getName());
     		
     		// Only the first annotated field becomes the alias; later fields with the same
     		// annotation still get their own columns.
     		if(keyColumn == -1) {
     			Model.Key key = objectField.getAnnotation(Model.Key.class);
     			if(key != null) {
     				keyColumn = columns.indexOf(objectField.getName());
     			}
     		}
     		
     		if(nameColumn == -1) {
     			Model.Name name = objectField.getAnnotation(Model.Name.class);
     			if(name != null) {
     				nameColumn = columns.indexOf(objectField.getName());
     			}
     		}
     	}
	}

	@Override
	public int getColumnCount() {
		// Unlike getColumnIndex, this does not build columns lazily, so columns must already be
		// set.
		return columns.size();
	}

	@Override
	public int getColumnIndex(String columnName) {
		updateColumns();
		
		int index = -1;
		
		if(columns != null) {
			// "_id" and LiveFolders._ID resolve to the key column, and "_name" and
			// LiveFolders.NAME resolve to the name column, ignoring case; any other name must
			// match a field name exactly. For example, with fields id (Key) and title, "_ID" gives
			// 0 and "Title" gives -1.
			if(columnName.equalsIgnoreCase("_id"))
				index = keyColumn;
			else if(columnName.equalsIgnoreCase("_name"))
				index = nameColumn;
    		else if(columnName.equalsIgnoreCase(LiveFolders._ID))
    			index = keyColumn;
			else if(columnName.equalsIgnoreCase(LiveFolders.NAME))
				index = nameColumn;
			else
				index = columns.indexOf(columnName);
		}
		
		return index;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		updateColumns();
		
		int index = -1;
		
		if(columns != null) {
			if(columnName.equalsIgnoreCase("_id"))
				index = keyColumn;
			else if(columnName.equalsIgnoreCase("_name"))
				index = nameColumn;
    		else if(columnName.equalsIgnoreCase(LiveFolders._ID))
    			index = keyColumn;
			else if(columnName.equalsIgnoreCase(LiveFolders.NAME))
				index = nameColumn;
			else
				index = columns.indexOf(columnName);
			
			// An alias also throws when no field carries its annotation, because the alias column
			// is still -1; with no columns at all, -1 is returned without throwing.
			if(index == -1)
				throw new IllegalArgumentException("Column '" + columnName + "' not found!");
		}
		
		return index;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columns.get(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return columns.toArray(new String[columns.size()]);
	}

	@Override
	public int getCount() {
		return size();     		
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean isAfterLast() {
		// moveToPosition stores getCount() for any move past the end, which is what this compares
		// against.
		return position == getCount();
	}

	@Override
	public boolean isBeforeFirst() {
		return false;
	}

	@Override
	public boolean isFirst() {
		return position == 0;
	}

	@Override
	public boolean isLast() {
		return position == getCount() - 1;
	}

	@Override
	public boolean move(int offset) {
		// Relative move; a target out of range clamps to -1 or getCount() as moveToPosition
		// defines.
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	/**
	 * An out-of-range move leaves the current object unchanged and puts the cursor before the
	 * first or after the last row.
	 */
	@Override
	public boolean moveToPosition(int position) {
		// With 3 rows, moveToPosition(5) sets position to 3 and returns false, and
		// moveToPosition(-2) sets it to -1.
		if(position >= 0 && position < getCount()) {
			this.position = position;
			object = get(position);
			return true;
		} else {
			this.position = position < 0 ? -1 : getCount();
			return false;
		}
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {}

	@Override
	public double getDouble(int columnIndex) {
		double result = 0.0;
		
		// A missing column (-1) gives the default 0 without reflection; the other numeric getters
		// follow the same pattern.
		if(columnIndex != -1) {
			try {
				// Field.getDouble accepts smaller numeric primitives such as int or float; a
				// non-numeric field or a null row throws, and the printed exception leaves 0.0.
				result = objectFields[columnIndex].getDouble(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public float getFloat(int columnIndex) {
		float result = 0;
		
		if(columnIndex != -1) {
			try {
				result = objectFields[columnIndex].getFloat(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public int getInt(int columnIndex) {
		int result = 0;
		
		if(columnIndex != -1) {
			try {
				result = objectFields[columnIndex].getInt(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public long getLong(int columnIndex) {
		long result = 0;
		
		if(columnIndex != -1) {
			try {
				result = objectFields[columnIndex].getLong(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public short getShort(int columnIndex) {
		short result = 0;
		
		if(columnIndex != -1) {
			try {
				result = objectFields[columnIndex].getShort(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		

		return result;
	}

	@Override
	public String getString(int columnIndex) {
		String result = null;
		
		try {
			if(columnIndex != -1)
				result = (String) objectFields[columnIndex].get(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return false;
	}

	@Override
	public int getType(int columnIndex) {
		return 0;
	}
	
	public void sort() {
		// Uses the elements' natural ordering.
		Collections.sort(this);
	}
	
	public void sortBy(String fieldName) {
		// Passes modelClass, which stays null until initializeColumns has run.
		Collections.sort(this, new ComparableComparator(modelClass, fieldName));
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
	
	public boolean containsId(long id) {
		for(ModelType model : this) {
			// Returns on the first model whose key equals id.
			if (model.getKey() == id) {
				return true;
			}
		}
	
		return false;
	}
	
	public boolean containsId(long id, Class<? extends Object> modelClass) {
		for(ModelType model : this) {
			// Needs an exact class match, so instances of subclasses of modelClass do not count.
			if (model.getKey() == id && model.getClass() == modelClass) {
			return true;
			}
		}
	
		return false;
	}
	
	public ModelType getById(long id) {
		for(ModelType model : this) {
			if(model.getKey() == id) {
				return(model);
			}
		}
	
		return(null);
	}
	
	public void removeById(long id) {
		for(ModelType model : this) {
			if(model.getKey() == id) {
				// Only the first match is removed, and returning right away stops the for-each
				// loop from continuing over a list it has just changed.
				this.remove(model);
				return;
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal to any Models of the same size whose elements are equal pairwise in order; the
		// element type, columns and cursor position are not compared.
		if(o != null && o instanceof Models<?>) {
			Models<Model> that = (Models<Model>) o;
		
			if(this.size() == that.size()) {
				for(int i=0; i<this.size(); i++) {
					Model thisModel = this.get(i);
					Model thatModel = that.get(i);
					
					if(!thisModel.equals(thatModel))
						return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return true;

	}
}
