package lmu.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import lmu.utils.DataFile;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Handler;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleOptionParser;

/**
 * 
 * panel showing a DataTable page by page, with filter, sorting and
 * export controls
 */
public class PagedDataTable extends JPanel {
	PagingHeader header;
	DataTable data;
	PagedDataTableModel table;
	JTable jtable;
	
	/**
	 * Row sorter whose sort hooks do nothing, so JTable never reorders rows itself; sorting is
	 * done on the filtered data by the header renderers through the model's toggleSortOrder.
	 */
	public class PDSorter extends TableRowSorter {
		public PDSorter() {
			super(table);
		}
		public void toggleSortOrder(int column) {
		}
		public void sort() {
		}
	}

	
	/**
	 * Icons come from the current look and feel when the class loads; if it defines no such key,
	 * getIcon returns null and the header shows no arrow.
	 */
	static Icon SORTED_UP = UIManager.getIcon("Table.ascendingSortIcon");
	static Icon SORTED_DOWN = UIManager.getIcon("Table.descendingSortIcon");

	public PagedDataTableModel getModel() {
		return table;
	}
	
    /**
     * class to get info on selcted data
     *
     */
    public interface DataDetailHandler {
    	/**
    	 * will be invoced whenever some element in dt is selected
    	 * @param data data selected 
    	 */
        public void selectData(ObjectGetter data);
    }
    LinkedList<DataDetailHandler> detail_handlers = new LinkedList<DataDetailHandler>();

    /**
     * add a listener to get notified if a data row is selected
     * @param dh listener to add
     */
    public void addDetailHandler(DataDetailHandler dh) {
        detail_handlers.add(dh);
    }
    /**
     * remove a listener that was notified if a data row is selected
     * @param dh listener to remove
     */
    public void removeDetailHandler(DataDetailHandler dh) {
    	detail_handlers.remove(dh);
    }
    
    class DTHeaderRenderer extends DefaultTableCellRenderer {
    	/**
    	 * Null means this column is not the sort column; true shows the ascending icon, false the
    	 * descending one.
    	 */
    	Boolean sorted = null;
    	int index = 0;

    	public DTHeaderRenderer(int index) {
            this.index = index;
        	setHorizontalAlignment(SwingConstants.CENTER);
        	setHorizontalTextPosition(SwingConstants.LEFT);
        	setVerticalAlignment(SwingConstants.BOTTOM);
        	setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null) setForeground(tableHeader.getForeground());
            setIcon(getIcon(table, column));
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }

        protected Icon getIcon(JTable table, int column) {
            if (sorted == null) return null;
            return sorted ? SORTED_UP : SORTED_DOWN;
        }

        public void sort() {
        	// Flips this column's direction in the model, which sorts the filtered data in place,
        	// and keeps the new direction for the icon.
        	sorted = table.toggleSortOrder(index);
        }
      }

    class DTCellRenderer extends DefaultTableCellRenderer {
        int index = 0;
        public DTCellRenderer(int index) {
            this.index = index;
        }
        public void setValue(Object value) {
            // Formats through the header at the data column index, not the view column, so hidden
            // columns do not shift the formatting.
            setText(data.header.headers.get(index).getFormatted(value));
        }
    }

    JLabel filterInfo = new JLabel("unfiltered");
    JTextField filterText = new JTextField();
    JCheckBox clearCB = new JCheckBox();
    JButton filtButton = new JButton("filter");
    JButton clearButton = new JButton("clear");
    JButton exportButton = new JButton("exportCSV");

    Vector<DTHeaderRenderer> headers = new Vector<DTHeaderRenderer>();
    ObjectGetter _selected = null;
    public ObjectGetter getSelected() {
    	return _selected;
    }
    /**
     *  export filtered data as csv file
     */
    public void exportCSV() {
        JFileChooser chooser = new JFileChooser();
        int option = chooser.showSaveDialog(this);
        if (option != JFileChooser.APPROVE_OPTION) return;
        data.writeCSV(chooser.getSelectedFile());
    }
 
    /**
     * clear filter
     */
    public void clear() {
        data.clearFilter();
        filterInfo.setText("unfiltered");
    }

    /**
     * filter the data according to filterText and clearCB
     */
    public void filter() {
        String trimmed = filterText.getText().trim();
        if (trimmed.length() == 0) {
            data.clearFilter();
            filterInfo.setText("unfiltered");
            return;
        }
        try {
            data.quickFilter(trimmed, clearCB.isSelected());
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "error at filter: "+e.getMessage());
        }
        // Runs even when quickFilter threw, so the label shows whatever filter state the data
        // table was left in.
        filterInfo.setText(String.format("filtered: %d/%d",data.getFilteredSize(), data.getSize()));
    }
    /**
     * set and perform a filter
     * @param s filter command to perform
     */
    public void setFilter(String s) {
    	filterText.setText(s);
    	filter();
    }

    /**
     * insert some text  at the position of the cursor
     * @param s text to insert
     */
    void insertIntoFilter(String s) {
        // Splits the text at the caret so the inserted text lands there and the caret moves to
        // just after it.
        String prefix = filterText.getText().substring(0, filterText.getCaretPosition());
        String suffix = filterText.getText().substring(filterText.getCaretPosition());
        prefix += s;
        filterText.setText(prefix + suffix);
        filterText.setCaretPosition(prefix.length());
        filterText.requestFocus();
    }
    
    class MouseHandler extends MouseAdapter {    // takes care of mouse handling
    	// e.g. resolving data from mouse clicks or handling filter windows
    	
        public void headerClicked(MouseEvent evt) {
        	JTable table = ((JTableHeader)evt.getSource()).getTable();
        	TableColumnModel colModel = table.getColumnModel();
        	// Returns -1 for a click past the last column; the view position is converted to the
        	// model column, which indexes visible_headers and headers.
        	int index = colModel.getColumnIndexAtX(evt.getX());
        	if (index==-1) return;
        	index = table.convertColumnIndexToModel(index);
        	
        	String name = visible_headers.get(index).getName();
            // Ctrl with a double click inserts a ${name} reference into the filter text.
            if ( evt.getClickCount()==2 && evt.isControlDown() ) {
                insertIntoFilter("${" + name + "}");
            }
            if ( evt.getClickCount()==1 && !evt.isControlDown() ) {
            	// Only one column shows a sort icon, so every other renderer's state is cleared
            	// before the clicked one toggles.
            	for(DTHeaderRenderer dth:headers) {
            		dth.sorted = null;
            	}
            	DTHeaderRenderer dth = headers.get(index);
            	dth.sort();
                return;
            }
        }
        public void mouseClicked(MouseEvent evt) {
        	if (evt.getSource() instanceof JTableHeader) {
        		headerClicked(evt);
        		return;
        	}
            int row = jtable.rowAtPoint(evt.getPoint());
            int col = jtable.convertColumnIndexToModel(jtable.columnAtPoint(evt.getPoint()));
            // Allows row == filtered size, one past the last row; rowAtPoint already gives -1
            // outside the table.
            if (row < 0 || row > data.getFilteredSize())            return;
            Object obj = visible_headers.get(col).get(table.getValueAt(row,col));
            String headername = visible_headers.get(col).getName();
            if (evt.isControlDown()) {
                // Strings become a ~ match with the value in quotes; any other value becomes an ==
                // comparison written with its toString.
                if ( obj instanceof String ) {
                    String s = (String)obj;
                    insertIntoFilter("${" + headername + "} ~ \""+obj+"\"");
                } else {
                    insertIntoFilter("${" + headername + "}==" + obj);
                }

            }

            return ;
        }

    }
    Vector<DataHeader> visible_headers = null; 
    MouseHandler mouseHandler = new MouseHandler();
    JMenuBar menu = new JMenuBar();
    JPanel controlPanel = new JPanel();
    JScrollPane jcsp = new JScrollPane(controlPanel);
    /**
     * concrete type of DataTable to design windows containing editable and
     * exportable data tables
     * @param dt data to show
     */
    public PagedDataTable(DataTable dt) {
        this.data = dt;

        table = new PagedDataTableModel(dt);

        header = new PagingHeader(table);
        jtable = new JTable(table);
        this.menu.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        // The automatic sorter made here is replaced below by PDSorter, so column clicks do not
        // reorder the view.
        jtable.setAutoCreateRowSorter(true);
        jtable.setCellSelectionEnabled(true);
        jtable.setRowSelectionAllowed(true);
        ListSelectionModel cellSelectionModel = jtable.getSelectionModel();
                cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        		cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
        	        public void valueChanged(ListSelectionEvent  e) {
        	        	 int[] selectedRow = jtable.getSelectedRows();
         	      		 if (selectedRow == null || selectedRow.length==0) {
         	      			 _selected = null;
         	      			 return;
         	      		 }
         	      		 // Skips repeat events for the same row object, since selection changes
         	      		 // fire more than once per click.
         	      		 if ( _selected == table.getRowObject(selectedRow[0])) return;

        	            System.out.println(e);
        	            System.out.printf("selected : %d\n", selectedRow[0]);
        	             
        	             // The model returns the whole row object for any column, so column 0 is
        	             // enough here.
        	             _selected = (ObjectGetter) table.getRowObject(selectedRow[0]);
        	             System.out.println("infos: "+_selected.getInfos());

        	             for(DataDetailHandler ddh : detail_handlers) {
                             ddh.selectData(_selected);
                     	}
                     	
        	        }
        	      });
        PDSorter pds = new PDSorter();
		jtable.setRowSorter(pds);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel menuPanel = new JPanel();
        menuPanel.setLayout(new FlowLayout());
        add(menuPanel);
        menuPanel.add(menu);
        add(header);

        JPanel filterPanel = new JPanel();
        filterText.setColumns(80);
        ReflectedObjectListener filter_listener = new ReflectedObjectListener(new ReflectedObject("filter()"), this);
        filterText.addActionListener(filter_listener);
        filtButton.addActionListener(filter_listener);
        clearButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("clear()"), this));
        exportButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("exportCSV()"), this));
        filterPanel.add(filterInfo);
        filterPanel.add(exportButton);
        filterPanel.add(filtButton);
        filterPanel.add(clearButton);
        clearCB.setSelected(true); clearCB.setText("clear"); filterPanel.add(clearCB);
        filterPanel.add(filterText);

        JScrollPane jsp = new JScrollPane(filterPanel);
        Dimension d = filterPanel.getPreferredSize();
        jsp.setPreferredSize(new Dimension((int) d.getWidth() + 20, (int) d.getHeight()+20));

        add(jcsp);
        add(jsp);

        jsp = new JScrollPane(jtable);
        add(jsp);

        TableColumnModel tcm = jtable.getTableHeader().getColumnModel(); 
        visible_headers = dt.header.getVisibleHeaders();

        int total_width = 0;
        int font_width = 11;
        for(int i=0;i<tcm.getColumnCount();i++) {
            TableColumn tc = tcm.getColumn(i);
            DataHeader dh = visible_headers.get(i);
            // Width is the character count times 11 pixels, at least 40, checked against the
            // header name and the first 100 rows; a 6 character header with a 10 character longest
            // value gives 110.
            int prefwidth = Math.max(40, dh.getName().length()*font_width);
            for(int j=0;j<100 && j<dt.getSize();j++) {
                int cl = dh.getFormatted(dt.getDataAt(j)).length();
                prefwidth = Math.max(prefwidth, cl*font_width);
            }
            tc.setPreferredWidth(prefwidth);
            // Reads the current width, not the preferred width just set, so this sum may not match
            // the preferred widths.
            total_width+=tc.getWidth();
            
            // Renderers take the data column index; the loop position i is the visible position
            // and only picks the header.
            DTCellRenderer dtc = new DTCellRenderer(dh.col_index); 
            tc.setCellRenderer(dtc);
            DTHeaderRenderer dth = new DTHeaderRenderer(dh.col_index);
            headers.add(dth);
            tc.setHeaderRenderer(dth);
            tc.setHeaderValue(dh.getName());
        }
        // With auto resize off the computed widths stay as set and the table scrolls sideways.
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jtable.getTableHeader().addMouseListener(mouseHandler);
        jtable.addMouseListener(mouseHandler);
    }

    /**
     * get the control panel 
     * - as many controls as needed can be added to the top
     */
    public JPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * add a swing component to the control panel 
     * - as many controls as needed can be added to the top
     */
    public void addControl(JPanel jp) {
        controlPanel.add(jp);
        Dimension d = controlPanel.getPreferredSize();
        // Adds 20 pixels of margin each time, on top of the preferred size that already includes
        // the earlier margins.
        controlPanel.setPreferredSize(new Dimension((int) d.getWidth() + 20, (int) d.getHeight()+20));
        jcsp.updateUI();
    }

    /**
     * create a data detail handler for handling windows and panels that
     * get informed when some element in a data table is selected
     */
    public static abstract class DataDetailView extends JPanel implements DataDetailHandler {
    	/**
    	 * get the data
    	 */
        public abstract void selectData(ObjectGetter data);
    }


    /**
     * a simple data detail view showing some JLabel elements for every
     * DataHeader entry for the data selected in the parent data table
     */
    public static class DefaultDetailView extends DataDetailView {
        JLabel info = new JLabel("no selection");
        DataTable dt;
        Vector<JLabel> comps = new Vector<JLabel>();
        BoxLayout layout = null;
        public DefaultDetailView(DataTable dt) {
            this.dt = dt;
            setLayout(layout = new BoxLayout(this, BoxLayout.Y_AXIS));
            addLabel("no selection");
        }
        void addLabel(String l, Object... data) {
            JLabel jl = new JLabel(String.format(l, data));
            comps.add(jl);
            add(jl);
        }
        /**
         * interface for DataDetailHandler interface
         */
        public void selectData(ObjectGetter data) {
            // Removes the old labels before building new ones; the layout is then set again before
            // the labels are added.
            ObjectGetter.apply(comps, (jl) -> this.remove(jl));
            comps.clear();
            setLayout(layout = new BoxLayout(this, BoxLayout.Y_AXIS));
            for (DataHeader dh : dt.header.headers) {
                // Shows every header, hidden ones included, each formatted from the whole selected
                // row.
                addLabel("%s = %s\n", dh.getName(), dh.getFormatted(data));
            }
            revalidate();
        }
    }
    /**
     * enhances MultiFrameWindow with certain functions that PagedDataTable suggests
     *
     */
    public static class MJFrame extends MultiFrameWindow {
    	PagedDataTable pdt;
    	HashMap<String,JMenuItem> menus = new HashMap<String,JMenuItem>();
        public MJFrame(PagedDataTable pdt) { 
        	this.pdt = pdt;
        }
        /**
         * get the table of data set in the frame
         */
        public DataTable getDataTable() {
        	return pdt.data;
        }
        
        /**
         * add a JMenu to the currrent JMenuBar
         * @param name name of the menu
         * @return the JMenu object to add items to
         */
        public JMenu addJMenu(String name) {
        	JMenu jm = new JMenu(name);
        	pdt.menu.add(jm);
        	return jm;
        }
        
        /**
         * used by header adding routines to get failsave updates on ui after adding UI elements via LambdaListeners
         * @param jt
         * @param checker
         * @param mg
         * @param handler
         * @return
         */
        <A> JTextField check_and_handle(JTextField jt, MapGetter<String, String> checker,
				MapGetter<String, A> mg,
							Handler<A> handler) {
			// The checker runs first; if it returns a message, that message is shown and the
			// handler is not called, so mg only ever parses text that passed.
			jt.setAction(new LambdaListener( ()->{
				if (checker != null) {
					String error = checker.get(jt.getText());
					if (error != null) {
						JOptionPane.showMessageDialog(null, error);
						return;
					}
				}
				handler.handle(mg.get(jt.getText()) );
			}));
			return jt;
		}

        /**
         * add a Label and a String text box to the control panel of this frame
         * when the user hits enter or klicks on some ctrl panel component the 
         * handler runs
         * @param label
         * @param width
         * @param handler
         */
        public JTextField addControlBox(String label, int width, Handler<String> handler) {
        	return  addControlBox(label, width, null, (a)->(a), handler);
        }
        /**
         * add a text that is limited to int values
         * @param label
         * @param width
         * @param handler
         * @return
         */
        public JTextField addControlIntBox(String label, int width, Handler<Integer> handler) {
        	// The checker rejects text that is not an integer, so the parse in the mapper cannot
        	// fail when the handler runs.
        	return  addControlBox(label, width, 
        			(a)-> {try{ Integer.parseInt(a); return null;}catch(Exception e) { return label+" expects an integer, got >"+a+"<";}}, 
        			(a)->(Integer.parseInt(a)) , handler);
        }


        /**
         * add a Label and a String text box to the control panel of this frame
         * when the user hits enter or klicks on some ctrl panel component the 
         * handler runs
         * @param label
         * @param width
         * @param handler
         */
        public JTextField addControlTextBox(String label, int width, Handler<String> handler) {
        	return  addControlBox(label, width, null, (a)->(a),handler);
        }
        /**
         * add a button to the control panel of this frame
         * when the user klicks on it the handler runs with the label
         * @param label
         * @param handler
         */
        public void addControlBt(String label, Handler<String> handler) {
        	JPanel jp = new JPanel();
            JButton jb = new JButton(label);
            jb.addActionListener((e)->{
            	handler.handle(label);
            });
            jp.add(jb);
            getTable().addControl(jp);
            
        }
        /**
         * add a Label and a Double text box to the control panel of this frame
         * when the user hits enter or klicks on some ctrl panel component the 
         * handler runs
         * @param label
         * @param width
         * @param handler
         */
        public JTextField addControlDblBox(String label, int width, Handler<Double> handler) {
        	// The same check then parse pattern as the int box, here for double values.
        	return addControlBox(label,width,(a) -> {
			try {Double.parseDouble(a); 
					return null; 
			} catch(Exception e){
				return label+" expects a double value, got >"+a+"<";}},
					(a)->(Double.parseDouble(a)), handler);
		}
        
        /**
         * add a Label and a text box to the control panel of this frame
         * when the user hits enter or klicks on some ctrl panel component the 
         * handler runs
         * @param label
         * @param width
         * @param checker application of checker .get(text) returns null if the test succeded and a somewhat readable error message  
         * @param mg
         * @param handler
         */
        public <A> JTextField addControlBox(String label, int width, MapGetter<String, String> checker,
				MapGetter<String, A> mg,
							Handler<A> handler) {
			JPanel jp = new JPanel();
	        jp.add(new JLabel(label));
	        JTextField jt = new JTextField();
	        jt.setColumns(width);
	        jp.add(jt);
	        getTable().addControl(jp);
	        return check_and_handle(jt,checker,mg,handler);			
		}
			
		/**
         * getTable(): getter for the table this frame is running
         */
        public PagedDataTable getTable() { return pdt; };
        /**
         * add a menuItem to the given menu that starts the given DataDetailHandler if clicked
         * @param parent
         * @param name
         * @param handler
         */
        public MJFrame addMenu(JMenu parent,String name, DataDetailHandler handler) {
        	return addMenu(parent,name,handler,null);
        }
        public MJFrame addMenu(JMenu parent,String name, DataDetailHandler handler,String menutag) {
        	JMenuItem jmi = new JMenuItem(name);
        	if (parent == null) pdt.menu.add(jmi);
        	else 	parent.add(jmi);
        	// The wrapper records every selection but forwards it only when the menu item is
        	// clicked, and does nothing until some row has been selected.
        	MenuDetailHandler mdh = new MenuDetailHandler(handler);
        	pdt.addDetailHandler(mdh);
        	jmi.addActionListener( (e) -> { mdh.run();} );
        	update();
        	// Without a tag the item is stored under a null key, so each untagged item replaces
        	// the one before it.
        	menus.put(menutag, jmi);
        	return this;
        }
        public MJFrame addMenu(String name, DataDetailHandler handler) {
        	return addMenu(null,name,handler);
        }
        public JMenuItem getMenuByTag(String name) {
        	return menus.get(name);
        }
        
    }

    
    /**
     * reads data from a csv file
     * @param csv
     * @param c
     * @param handler
     * @return
     */
     public static MJFrame getDetailViewFrame(File csv, Container c, DataDetailHandler handler) {
    	 DataTable dt = new DataTable();
    	 dt.readDataFile(csv, true, true,null);
    	 return getDetailViewFrame(dt,c,handler);
     }
     
     
     /**
      * reads data from a csv file with specific separator character
      * @param csv csv file given
      * @param separator separator string
      * @param c container for detail view
      * @param handler handler
      * @return
      */
      public static MJFrame getDetailViewFrame(File csv, String separator, Container c, DataDetailHandler handler) {
     	 DataTable dt = new DataTable();
     	 dt.readDataFile(csv, true, true, separator);
     	 return getDetailViewFrame(dt,c,handler);
      }
      
    /**
     * creates a frame containing the data table as well as detail information
     * @param data DataTable containing all data
     * @param c container showing details
     * @param handler if set, a handler notified when data is selected
     */
     public static MJFrame getDetailViewFrame(DataTable data, Container c, DataDetailHandler handler) {
         return getDetailViewFrame(null,data,c,handler);
     }

    static class MenuDetailHandler implements DataDetailHandler {
    	ObjectGetter data;
    	DataDetailHandler action_handler;
    	public MenuDetailHandler(DataDetailHandler dh) {
    		action_handler = dh;
    	}
		@Override
		public void selectData(ObjectGetter data) {
			this.data = data;
		} 
		public void run() {
			if (data == null) return;
			action_handler.selectData(data);
		}
    }
    
    /**
     * creates a frame containing the data table as well as detail information
     * @param title titel of the frame
     * @param data DataTable containing all data
     * @param c container showing details
     * @param handler if set, a handler notified when data is selected
     */
     public static MJFrame getDetailViewFrame(String title, DataTable data, Container c, DataDetailHandler handler) {
         PagedDataTable pdt = new PagedDataTable(data);
         MJFrame mfw = new MJFrame(pdt);
         if (title != null) mfw.setTitle(title);
         mfw.addFrameComponent(pdt, "data table");
         // Without a container a DefaultDetailView is created and registered, so selecting a row
         // fills it in.
         if (c == null) {
             c = new DefaultDetailView(data);
             pdt.addDetailHandler(((DefaultDetailView) c));
         }
         if (handler != null) pdt.addDetailHandler(handler);
         // Internal frames are added as they are; any other container is wrapped as a frame
         // component.
         if (c instanceof JInternalFrame) 
        	 mfw.addFrame((JInternalFrame) c, "details");
         else {
        	 mfw.addFrameComponent( c, "details");
         }

         mfw.update();
         mfw.setPreferredSize(new Dimension(600,800));
         mfw.setVisible(true);
         return mfw;
     }

     /**
      * test some functions
      * @param args
      */
    public static void main(String[] args) {
    	Locale.setDefault(Locale.UK);
    	LogConfig lc = LogConfig.configureLog(null,true); // make logger configurable from commandline
        SimpleOptionParser cmd = new SimpleOptionParser(
                "i",
                "sep",
                "headers",
                "h", "csv", "peak","noheader","comment"); // options

            cmd.setFile( "i");              // file options are set as files
            cmd.setSwitches("h", "csv","noheader");
            cmd.setInt("peak");
            cmd.setOptional("headers", "sep","peak","comment");
            if (!OptionParser.parseParams(args, true,  false, true, new OptionParser[]{cmd,lc}))
            	return;

        LogConfig.getLogger();

        String com =  cmd.getOptionalValue("comment",null);
        HashSet<String> headers = cmd.getOptionalSet("headers",",",null);
        DataTable dt = new DataTable();
        if (com!=null) dt.setCommentSigns(com);
        	
        String sep = cmd.getOptionalValue("sep", null);
        // The words tab and space are turned into the real separator characters, ignoring case.
        if (sep!=null && sep.equalsIgnoreCase("tab")) sep="\t"; // translate tab
        if (sep !=null && sep.equalsIgnoreCase("space")) sep=" "; // translate space
        if (cmd.isSet("h")) {
            DataFile.printHeaderOverview(cmd.getFile("i"),sep);
            return;
        }
        boolean gotheader = !cmd.isSet("noheader");
        dt.readDataFile(cmd.getFile("i"), cmd.isSet( "csv"), gotheader, sep , cmd.getOptionalInt("peak", -1));
        // Every column not named in the headers option is hidden; names that resolve to no header
        // are skipped.
        if (headers!=null) {
	        for(String n :dt.header.getHeaderNames()) {
        		if (headers.contains(n)) continue;
        		DataHeader dh = dt.header.getHeader(n);
        		if (dh == null) continue;
        		dh.setVisible(false);
        	}
        }
        MJFrame jf = getDetailViewFrame(dt, null, null);
        jf.addControlDblBox("test1", 10, (a) -> System.out.printf("%2.3f",a) );
        jf.addControlIntBox("test2", 10, (a) -> System.out.printf("%d",a) );
        jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }
}
