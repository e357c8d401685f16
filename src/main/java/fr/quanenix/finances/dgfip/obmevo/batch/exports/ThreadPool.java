package fr.quanenix.finances.dgfip.obmevo.batch.exports;

import fr.quanenix.finances.dgfip.obmevo.batch.Batch.RunnableBatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lance des tâches, au plus un nombre donné à la fois : une tâche démarre quand une autre prévient
 * de sa fin ({@link #notifyThreadStop(RunnableBatch)}) ou se termine. {@link #start(int)} rend la
 * main quand toutes sont finies.
 */
public class ThreadPool<T extends RunnableBatch> implements RunnableBatch.Notifier {

	private final List<T> threads;
	private final Set<RunnableBatch> started = new HashSet<RunnableBatch>();
	private final Set<RunnableBatch> stopped = new HashSet<RunnableBatch>();

	public ThreadPool(List<T> threads) {
		this.threads = threads;
		for (T t : threads) {
			t.setNotifier(this);
		}
	}

	/** lance les tâches, au plus maxConcurrent à la fois, et attend la fin de toutes */
	public synchronized void start(int maxConcurrent) {
		int max = Math.max(1, maxConcurrent);
		try {
			for (T t : threads) {
				while (getRunningThreadCount() >= max) {
					wait(200);
				}
				started.add(t);
				t.start();
			}
			while (getRunningThreadCount() > 0) {
				wait(200);
			}
		} catch (InterruptedException iEx) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void notifyThreadStop(RunnableBatch thread) {
		stopped.add(thread);
		notifyAll();
	}

	/** les tâches lancées qui ne sont pas finies */
	public synchronized int getRunningThreadCount() {
		int count = 0;
		for (RunnableBatch t : started) {
			if (t.isAlive() && !stopped.contains(t)) {
				count++;
			}
		}
		return count;
	}

	public List<T> getThreads() {
		return threads;
	}
}
