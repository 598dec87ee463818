package lmu.utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lmu.utils.ReflectedObject;

/**
 * Calls the reflected method (or reads the reflected field) on the target object on each action.
 */
public class ReflectedObjectListener implements ActionListener {
	ReflectedObject ro;
	Object target;

	/**
	 * target is kept and handed to ro on every action.
	 */
	public ReflectedObjectListener(ReflectedObject ro, Object target) {
		this.ro = ro;
		this.target = target;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The value returned by get is not used.
		ro.get(target);
	}
}
