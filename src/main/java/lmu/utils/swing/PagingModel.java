/*
 * Table model that exposes one page of data_size rows at a time; subclasses supply cell values and
 * row objects, and each page change fires a data-changed event so listeners redraw.
 */
package lmu.utils.swing;

import javax.swing.table.AbstractTableModel;

public abstract class PagingModel extends AbstractTableModel {

    protected int pageSize;
    
    protected int pageOffset;
    
    protected int data_size;
    
    public PagingModel(int numRows, int size) {
        pageSize=numRows;
        data_size=size;
        pageOffset=0;
    }
    
    @Override
    public int getRowCount() {
        // The last page may be short: with 25 rows, page size 10 and offset 2 this gives min(10,
        // 5) = 5.
        return Math.min(pageSize, data_size-pageOffset*pageSize);
    }

    public abstract Object getRowObject(int row);

    public int getPageOffset() {
        return pageOffset;
    }

    public int getPageCount() {
        // Rounds up, so 25 rows at size 10 make 3 pages; 0 rows make 0.
        return (int)Math.ceil((double)data_size/pageSize);
    }
    
    public int getRealRowCount() { return data_size;}

    public int getPageSize() {return pageSize;}
    
    public void setPageSize(int s) {
        if (s==pageSize) return;
        int oldPageSize=pageSize;
        pageSize=s;
        // Keeps the page holding the old first row: offset 3 at size 10 starts at row 30, which at
        // size 25 gives 30/25 = 1.
        pageOffset=oldPageSize*pageOffset/pageSize;
        fireTableDataChanged();
    }
    
    /**
     * jump directly to page
     * @param p 0-based page index, clamped to the range 0 to pagecount-1
     */
    public void toPage(int p) {
        
        p=Math.max(0,p);
        
        // If there are no pages the upper bound is -1, and the outer max brings p back to 0.
        p=Math.max(0,Math.min(p,getPageCount()-1));
        
        pageOffset=p;
        fireTableDataChanged();
    }
    
    public void prevPage() {
        toPage(pageOffset-1);
    }
    
    public void nextPage() {
        toPage(pageOffset+1);
    }
    
        
    
    
    
}
