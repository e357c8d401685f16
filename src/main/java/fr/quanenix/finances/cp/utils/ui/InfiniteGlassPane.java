/*
 * Hidden overlay component that draws by calling paintBackground and paintComponent of its
 * JRotatePanel child itself. Each show, hide, setSize and resize also resizes the child to match
 * the pane, so the child covers the whole pane.
 */
package fr.quanenix.finances.cp.utils.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

public class InfiniteGlassPane extends JComponent {

	private static final long serialVersionUID = 6381799807769407898L;
	protected JRotatePanel rotor = null;

	public InfiniteGlassPane() {
		super();
		initComponents();
	}

	/**
	 * Overridden by a subclass and called from the constructor, so an override runs before the
	 * subclass field initializers.
	 */
	protected void initComponents() {

		add(rotor = new JRotatePanel());
		setVisible(false);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				InfiniteGlassPane.this.rotor.setSize(InfiniteGlassPane.this
						.getSize());
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		rotor.paintBackground(g);
		rotor.paintComponent(g);
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);

		rotor.setSize(this.getSize());
		rotor.setVisible(aFlag);
	}

	@Override
	public void setSize(Dimension d) {
		super.setSize(d);
		rotor.setSize(d);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		rotor.setSize(width, height);
	}

}
