/*
 * Stacks the visible children top to bottom at their preferred heights, stretching each to the
 * container's inner width, with a fixed gap after each. preferredLayoutSize and layoutContainer
 * walk the children in the same way, so the size reported matches what gets placed.
 */
package fr.quanenix.finances.cp.utils.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Place les composants l'un sous l'autre, à leur hauteur préférée, sur toute la largeur.
 */
public class VerticalFlowLayout implements LayoutManager {

	private static final int GAP = 2;

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		int w = 0;
		int h = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				w = Math.max(w, d.width);
				// The gap is counted after every child, the last one included, so three 20-pixel
				// children need 66 pixels plus insets.
				h += d.height + GAP;
			}
		}
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int y = in.top;
		int w = parent.getWidth() - in.left - in.right;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				int h = c.getPreferredSize().height;
				c.setBounds(in.left, y, w, h);
				y += h + GAP;
			}
		}
	}
}
