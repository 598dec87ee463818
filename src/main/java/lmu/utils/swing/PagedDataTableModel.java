package lmu.utils.swing;

import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;

public class PagedDataTableModel extends PagingModel implements DataTable.DataFilterListener {
	Vector<Boolean> directions = new Vector<Boolean>();
	DataTable dt;

	public boolean toggleSortOrder(int column) {
		boolean norder=false;    
		// Each column keeps its own direction, and every call flips it; the first toggle gives
		// true.
		directions.set(column,  norder=!directions.get(column));
		ReflectedObject ro = dt.header.getHeader(column).getRefObj();
		System.out.println("sort by : column:"+column+" "+ro);
		// Sorts the filtered data list in place, so the page view reads rows in the new order.
		ObjectGetter.sortBy(dt.getFilteredData(), ro, norder);
		return norder;
	};
	public void update() {
		data_size = dt.getFilteredSize();
		// keep the page within the new size
		toPage(pageOffset);
	}
	@Override
	public void filterChanged(DataTable.FilterSet new_filter, int new_size) {
		data_size = dt.getFilteredSize();
		System.out.printf("filter changed new size: %d data size: %s\n",new_size, data_size);
		// a smaller filtered set may end before the current page: keep the page within it
		toPage(pageOffset);
	}
	public PagedDataTableModel(DataTable dt) {
		// Pages of 50 rows over the full data size; filter events replace data_size with the
		// filtered size.
		super(50,dt.getSize());
		this.dt = dt;
		for(int i=0;i<dt.getNumHeaders();i++) directions.add(false);
		dt.addDataFilterListener(this);
	}
	
	@Override
    public Object getRowObject(int row) { return getValueAt(row,0); }

	/**
     * implements TableModel
     */
    public int getColumnCount() {
    	return dt.header.getVisibleHeaderSize();
    }
    /**
     * implements TableModel
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The page start is the page number times the page size; page 2 with 50 rows maps row 3 to
        // data index 103.
        return dt.getDataAt(getPageOffset()*getPageSize() + rowIndex);
    }
    
}
