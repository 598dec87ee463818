package lmu.utils.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that runs the given code.
 */
public class LambdaListener extends AbstractAction {
	Runnable r;

	/**
	 * r is run on every action event; a null r fails only when the action fires.
	 */
	public LambdaListener(Runnable r) {
		this.r = r;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		r.run();
	}
}
