package lmu.utils;

import java.util.Vector;

/**
 * collects tasks that have to wait until something is ready; run executes them in order
 */
public class TaskDelayer
{
	Vector<Runnable> tasks = new Vector<>();

	public synchronized void add(Runnable r) {
		tasks.add(r);
	}

	public void run() {
		Vector<Runnable> todo;
		synchronized (this) {
			// The list is swapped under the lock and the tasks run outside it. Tasks added while
			// running wait for the next run call.
			todo = tasks;
			tasks = new Vector<>();
		}
		for (Runnable r : todo)
			r.run();
	}
}
