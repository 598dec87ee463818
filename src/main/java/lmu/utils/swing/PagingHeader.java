/*
 * Builds a horizontal bar of paging controls for a PagingModel and keeps its text in step with the
 * model. The header listens to the model, so every data-changed event the model fires, including
 * those caused by these controls, ends in update.
 */
package lmu.utils.swing;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lmu.utils.ReflectedObject;

public class PagingHeader extends JPanel implements TableModelListener {

    JPanel panel = new JPanel();

    JButton prev = new JButton("<");
    
    JButton tostart = new JButton("<<");
    
    JTextField pagenumber = new JTextField("0");

    JLabel totalpages = new JLabel("/0");

    JLabel regioninfo = new JLabel("");

    JButton next = new JButton(">");

    JButton toend = new JButton(">>");

    PagingModel model;
    
    public PagingHeader(PagingModel model) {
        // the controls are laid out directly on this header
        JPanel panel = this;
        
        this.model = model;
        
        
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        
        pagenumber.setColumns(5);
        
                
        // Each listener gets a method call as a string and its target; start, end and typed-page
        // actions go through this header, while prev and next call the model directly.
        tostart.addActionListener(new ReflectedObjectListener(new ReflectedObject("toStart()"), this));
        prev.addActionListener(new ReflectedObjectListener(new ReflectedObject("prevPage()"), model));
        next.addActionListener(new ReflectedObjectListener(new ReflectedObject("nextPage()"), model));        
        toend.addActionListener(new ReflectedObjectListener(new ReflectedObject("toEnd()"), this));                        
        
        pagenumber.addActionListener(new ReflectedObjectListener(new ReflectedObject("toPage()"), this));
        
        update();
                
                
        panel.add(tostart);
        panel.add(prev);
        panel.add(pagenumber);
        panel.add(totalpages);
        panel.add(regioninfo);
        panel.add(next);
        panel.add(toend);
        
        // Because of this registration, each page move made by the controls comes back as a
        // tableChanged event and refreshes the labels.
        model.addTableModelListener(this);
        
        update();
        
        // Caps the header at its preferred size, so a layout that honors maximum sizes will not
        // stretch the controls.
        panel.setMaximumSize(panel.getPreferredSize());
        panel.setAutoscrolls(true);
        
        
        
        
    }
    
    
    
    public void toPage() {
        try {
            // Any exception, such as from non-numeric text, is swallowed and the page stays as it
            // was; out-of-range numbers are clamped by the model.
            model.toPage(Integer.parseInt(pagenumber.getText()));
        } catch (Exception e) {
            
        }
    }
    
    public void toStart() {
        model.toPage(0);
    }
    
    public void toEnd() {
        // With no rows the page count is 0, so this asks for page -1, which the model clamps to 0.
        model.toPage(model.getPageCount()-1);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        System.out.println("got event: "+e);
        update();
    }

    public void update() {
        pagenumber.setText(""+model.getPageOffset());
        pagenumber.setColumns(5);        
        totalpages.setText("/"+model.getPageCount()+" ");
        // Shows the 0-based first row and the end row of the current page, capped at the total:
        // with page size 10, offset 2 and 25 rows it reads (20-25 total: 25).
        regioninfo.setText(String.format("(%d-%d total: %d)",model.getPageOffset()*model.getPageSize(),Math.min((model.getPageOffset()+1)*model.getPageSize(),model.getRealRowCount()),model.getRealRowCount()));
    }
    
    
    
    
    
    
}
