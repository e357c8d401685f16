/*
 * Draws a busy indicator: twelve small bars on a circle with one highlighted in turn, over a
 * translucent white fill, and keeps mouse and key input from reaching what lies beneath. Showing
 * the panel registers input-consuming listeners, paints the fill once and starts a RePainter
 * thread. That thread repaints on the event thread every half second. Hiding the panel removes the
 * listeners and sets the stop flag that all RePainter threads read.
 */
package fr.quanenix.finances.cp.utils.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JRotatePanel extends JComponent 
{
	/**
	 * Generated serial UID
	 */
	private static final long serialVersionUID = -8892664236789395368L;
	
	/**
	 * Shared with RePainter threads. True ends their loop at the next check, which comes after at
	 * most one half-second sleep.
	 */
	private boolean stop;
	
	/**
	 * Builds the panel with listeners that swallow user input while visible
	 */
	public JRotatePanel() 
	{
		ml = new MouseAdapter() {};
		mml = new MouseMotionAdapter() {};
		kl = new KeyAdapter() {};
	}
	
	
	public void start() 
	{
		setVisible(true);
	}
	
	
	/**
	 * Draws twelve marks on a circle, the current one highlighted
	 */
	@Override
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D)g;

		// Both bars are rebuilt on each paint, 25 by 10 pixels each. The highlighted bar is filled
		// GRAY and the others LIGHT_GRAY.
		Image drkImg = createImage(false);
		Image clrImg = createImage(true);
		
		int midX = getWidth() / 2;
		int midY = getHeight() / 2;
		// Half sizes (12 and 5 for a 25 by 10 bar) let the transform centre each bar on its point.
		int imgWidth = drkImg.getWidth(this) / 2;
		int imgHeight = drkImg.getHeight(this) / 2;

		int width = clrImg.getWidth(this);
		// The radius leaves one bar length of margin. For a 200 by 200 component the midpoint is
		// 100 and the radius is 75.
		int xRadius = Math.min(midX, midY) - width;
		int yRadius = xRadius;
		
		// Highlighted index from 1 to 12, advancing every 500 ms to match the RePainter tick, so a
		// full turn takes six seconds.
		int sec = (int)((System.currentTimeMillis() / 500) % 12) + 1;
		for (int i = 1; i <= 12; i++) 
		{
			// Starts a quarter turn round, which with y growing downward is straight below the
			// centre, and adds 30 degrees per step. i = 3 gives pi, the leftmost point, so the
			// highlight moves clockwise on screen.
			double angle = Math.PI / 2 + (Math.PI * 2) * i / 12;
			int xPos = (int)(midX + Math.cos(angle) * xRadius);
			int yPos = (int)(midY + Math.sin(angle) * yRadius);
	        
			// Order matters: move to the point, turn the bar along the radius, then shift back by
			// half its size so the bar's centre, not its corner, sits on the point.
			AffineTransform at = AffineTransform.getTranslateInstance(xPos, yPos);
	        at.rotate(angle);
	        at.translate(-imgWidth, -imgHeight);

	        g2d.drawImage((i == sec ? clrImg : drkImg), at, this);
		}
	}

	
	public void paintBackground(Graphics g) 
	{
		if (g != null) 
		{
			// Alpha 167 of 255 lets about a third of what lies below show through.
			g.setColor(new Color(255, 255, 255, 167));
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
	
	
	@Override
	public void setVisible(boolean aFlag) 
	{
		super.setVisible(aFlag);
		
		if (aFlag) 
		{
			stop = false;
			RePainter rp = new RePainter();
			
			// With traversal keys disabled, Tab and Shift-Tab reach the key listener as ordinary
			// key events instead of moving focus away.
			setFocusTraversalKeysEnabled(false);
			// Even empty listeners make this component the target of mouse events, so they stop
			// here. Taking focus does the same for keys.
			addMouseListener(ml);
			addMouseMotionListener(mml);
			addKeyListener(kl);
			requestFocusInWindow();
				
			paintBackground(getGraphics());
			
			rp.start();
		}
		else 
		{
			stop = true;
			
			setFocusTraversalKeysEnabled(true);
			removeMouseListener(ml);
			removeMouseMotionListener(mml);
			removeKeyListener(kl);
		}
	}

	
	/**
	 * Create an image with specific format
	 * @param light
	 * @return
	 */
	private Image createImage(boolean light) 
	{
		Image img = createImage(25, 10);
		
		if (img != null) 
		{
			Graphics g = img.getGraphics();
			g.setColor(light ? Color.GRAY: Color.LIGHT_GRAY);
			g.fill3DRect(0, 0, 25, 10, true);
		}
		
		return img;
	}
	
	
	/*
	 * Uses a 1/2 second tick to redraw the component
	 */
	private class RePainter extends Thread 
	{
		public void run() 
		{
			// invokeAndWait makes this thread wait for each paint before sleeping, so paints never
			// pile up. The Thread handed over is only used as a Runnable and is never started.
			setPriority(Thread.MIN_PRIORITY);
			
			while (!stop) 
			{
				try 
				{					
					SwingUtilities.invokeAndWait(new Thread() 
					{
						public void run() 
						{
							// Paints straight onto fresh graphics, outside the repaint queue. The
							// finally block frees them even if painting throws.
							Graphics g = getGraphics();
							try
							{
								paint(g);
							}
							finally
							{
								if (g != null)
								{
									g.dispose();
								}
							}
						}
					});
				}
				catch (Throwable t) { }
				
				try
				{
					Thread.sleep(1000 / 2);
				}
				catch (InterruptedException e) { }
			}
		}
	}
	
	
	/**
	 * Field initializers run before the constructor body, so the constructor's adapters replace
	 * these nulls.
	 */
	MouseListener ml = null;
	MouseMotionListener mml = null;
	KeyListener kl = null;
}
