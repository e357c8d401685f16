/*
 * Shows Java heap use as a bar, with the used part red on the left, the free part green on the
 * right, and a "used / total" label in megabytes. The constructor starts a Runner thread that
 * calls paint with the component's own graphics once a second until stopIt is called.
 */
package fr.quanenix.finances.cp.utils.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JComponent;

/**
 * Compact RAM viewer
 */
public class RamViewer extends JComponent
{
	private static final long serialVersionUID = 1L;

	private Runner currentRunner = null;

	public RamViewer()
	{
		initComponents();
	}
	
	/**
	 * Init this component's UI.
	 */
	protected void initComponents()
	{
		setPreferredSize(new Dimension(100, 20));
		
		currentRunner = new Runner(this);
		currentRunner.start();
	}
	
	/**
	 * Paints the used / free memory bar with its label.
	 */
	public void paint(Graphics g) 
	{
		if(! isVisible())
			return;
		
		int width = getSize().width;
		int height = getSize().height;
		
		Graphics offG = g;
		if(g == null)
			return;
				
		long freeRam = Runtime.getRuntime().freeMemory();
		long totalRam = Runtime.getRuntime().totalMemory();
		// Scales the free share to pixels. With width 100, 64 MB free and 256 MB total, freeWidth
		// is 25 and the used part is 75.
		int freeWidth = (int)((width * freeRam) / totalRam);
		int totalWidth = width - freeWidth;
		
		// Clears to the parent's background, so the component has to sit in a container when
		// painted.
		offG.setColor(getParent().getBackground());
		offG.fillRect(0, 0, width, height);

		offG.setColor(new Color(0xCC0000));
		offG.fillRect(0, 0, totalWidth, height);
		
		offG.setColor(new Color(0x00CC00));
		offG.fillRect(totalWidth, 0, freeWidth, height);
		
		Font f = new Font("Arial", Font.BOLD, 12);
		FontMetrics fm = getFontMetrics(f);
		offG.setFont(f);
		
		DecimalFormat df = new DecimalFormat("0.0' MB'");
		// One decimal in MB, such as "192.0 MB / 256.0 MB" for the figures above.
		String s = df.format((double)(totalRam - freeRam) / 1024 / 1024) + 
				" / " + df.format((double)totalRam / 1024 / 1024);
		
		offG.setColor(Color.WHITE);
		// Centred horizontally, with the baseline at 80% of the height: pixel 16 for the preferred
		// height of 20.
		offG.drawString(s, (width - fm.stringWidth(s)) / 2, (int)(height * .8));
		
		offG.setColor(Color.BLACK);
		// Minus one because drawRect covers width plus one pixels.
		offG.drawRect(0, 0, width - 1, height - 1);
	}
	
	protected class Runner extends Thread
	{
		private RamViewer viewer = null;
		private boolean stop = false;
		
		public Runner(RamViewer owner)
		{
			viewer = owner;
		}
		
		public void run()
		{
			setPriority(Thread.MAX_PRIORITY);
			
			while (! stop)
			{
				// getGraphics gives null while the component is not displayable, and paint then
				// returns at its null check.
				viewer.paint(viewer.getGraphics());
				
				try
				{
					sleep(1000);
				}
				catch(Throwable t)
				{ }
			}
		}
		
		public void stopIt()
		{
			stop = true;
		}
	}
}
