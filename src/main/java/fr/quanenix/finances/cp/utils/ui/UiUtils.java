package fr.quanenix.finances.cp.utils.ui;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Utilities for Swing components 
 */
public class UiUtils 
{
	private static final Logger logger = Logger.getLogger(UiUtils.class);

	/**
	 * Invokes a runnable in AWT Event Dispatching thread.
	 * Option is here to wait for execution end.
	 * @param runner Thread that is to be run, even if not started
	 * @param waitForComplete TRUE will wait for thread complete, 
	 * FALSE will return immediately
	 */
	public static void invokeInEDT(Thread runner, boolean waitForComplete)
	{
		// Already on the event thread, the runnable runs inline, because invokeAndWait may not be
		// called from there. join returns at once unless the thread was started elsewhere.
		if(SwingUtilities.isEventDispatchThread())
		{
			runner.run();
			
			if(waitForComplete)
			{
				try
				{
					runner.join();
				}
				catch(Throwable t)
				{ }
			}
		}
		else
		{
			if(waitForComplete)
			{
				try
				{
					SwingUtilities.invokeAndWait(runner);
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch(java.lang.reflect.InvocationTargetException e)
				{
					// logged, not rethrown: Splash.main goes on without a splash (Starter checks for null)
					logger.error("invokeInEDT", e.getCause());
				}
			}
			else
				SwingUtilities.invokeLater(runner);
		}
	}
}
