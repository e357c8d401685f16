/*
 * Builds Swing labels and buttons with a shared look. newLabel reads a style class
 * "font[:foreground[:background]]" and maps the font part through getFont and the colour parts
 * through decodeColor. The newButton variants show the button border only while the mouse is over
 * the button. Each factory from newInstance has its own font and colour caches.
 * getIconFromResource loads a class-path image into an ImageIcon or returns null.
 */
package fr.quanenix.finances.cp.utils.ui;

import fr.quanenix.finances.cp.utils.StringUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

public class IhmFactory {

    /**
     * Keyed by the "dialog-..." name built in newLabel; the font derived from the first base font
     * seen for a key is reused for every later label with that key.
     */
    private Hashtable<String,Font> fonts = null;
    /**
     * Parsed colours, reused on later lookups instead of decoding again.
     */
    private Hashtable<String,Color> colors = null;

    private IhmFactory() {
        super();
        fonts = new Hashtable<String,Font>();
        colors = new Hashtable<String,Color>();
    }

    public static IhmFactory newInstance() {
        return new IhmFactory();
    }

    public JLabel newLabel(String text, String txtClass) {
        String fontSpec = null;
        String fontColor = null;
        String backColor = null;

        // Tokens are split on ":". For example, "bold:red:#FFFFFF" gives font spec "bold", red
        // foreground and white background, while "normal" alone sets only the font.
        if (txtClass != null) {
            StringTokenizer st = new StringTokenizer(txtClass,":");
            fontSpec = st.nextToken();
            if (st.hasMoreTokens()) {
                fontColor = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                backColor = st.nextToken();
            }
        }

        String fontName = "dialog-" +(fontSpec != null ? fontSpec.toLowerCase() : "");

        JLabel ret = new JLabel(text);
        // A null class leaves the label with its default look.
        if (txtClass == null) {
            return ret;
        }
        Font font = getFont(ret.getFont(), fontName);
        ret.setFont(font);
        if (fontColor != null) {
           Color col = decodeColor(fontColor);
           if (col != null)
               ret.setForeground(col);
        }
        if (backColor != null) {
           Color col = decodeColor(backColor);
           if (col != null) {
              // A background colour only shows on an opaque label, hence setOpaque.
              ret.setBackground(col);
              ret.setOpaque(true);
           }
        }
        return ret;
    }

    public JLabel newLabel(String text) {
        return newLabel(text, null);
    }

    /**
     * Words are tested in the order normal, italic, bold, and each match replaces the whole style.
     * For example, "dialog-normal" gives PLAIN, while "dialog-bolditalic" ends up BOLD. The result
     * is cached under c.
     */
    protected Font getFont(Font font, String c) {
        Font ret = fonts.get(c);

        if (ret == null) {
            ret = font;
            if (c.indexOf("normal") >= 0)
                ret = ret.deriveFont(Font.PLAIN);
            if (c.indexOf("italic") >= 0)
                ret = ret.deriveFont(Font.ITALIC);
            if (c.indexOf("bold") >= 0)
                ret = ret.deriveFont(Font.BOLD);
            fonts.put(c, ret);
        }
        return ret;
    }

    public Color decodeColor(String col) {

		String c = col.toLowerCase();
		Color ret = colors.get(c);

		if (ret == null) {

			// Names are matched exactly against the argument as given; anything that is neither a
			// listed name nor "#RRGGBB" yields null, which newLabel skips.
			if ("black".equals(col)) {
				ret = Color.BLACK;
			} else if ("blue".equals(col)) {
				ret = Color.BLUE;
			} else if ("cyan".equals(col)) {
				ret = Color.CYAN;
			} else if ("darkgray".equals(col)) {
				ret = Color.DARK_GRAY;
			} else if ("gray".equals(col)) {
				ret = Color.GRAY;
			} else if ("green".equals(col)) {
				ret = Color.GREEN;
			} else if ("lightgray".equals(col)) {
				ret = Color.LIGHT_GRAY;
			} else if ("magenta".equals(col)) {
				ret = Color.MAGENTA;
			} else if ("orange".equals(col)) {
				ret = Color.ORANGE;
			} else if ("pink".equals(col)) {
				ret = Color.PINK;
			} else if ("red".equals(col)) {
				ret = Color.RED;
			} else if ("white".equals(col)) {
				ret = Color.WHITE;
			} else if ("yellow".equals(col)) {
				ret = Color.YELLOW;
			} else if (col.startsWith("#") && col.length() == 7) {
				// #RRGGBB, two hex digits per component
				String s = col.toUpperCase();
				// For example, "#FF8000" gives r 255, g 128, b 0. A non-hex digit makes parseInt
				// throw NumberFormatException to the caller.
				int r = Integer.parseInt(s.substring(1, 3), 16);
				int g = Integer.parseInt(s.substring(3, 5), 16);
				int b = Integer.parseInt(s.substring(5, 7), 16);
				ret = new Color(r, g, b);
			}
			if (ret != null) {
				colors.put(col, ret);
			}
		}
		return ret;
	}

    public JButton newButton(String text) {
    	JButton ret = new JButton(text);
    	addInfoMgr(ret);
    	return ret;
    }

	public JButton newButton(Icon icon) {
    	JButton ret = new JButton(icon);
    	addInfoMgr(ret);
    	return ret;
    }

    public JButton newButton(String text, Icon icon) {
    	JButton ret = new JButton(text, icon);
    	addInfoMgr(ret);
    	return ret;
    }

    public JButton newButton(Action action) {
    	JButton ret = new JButton(action);
    	addInfoMgr(ret);
    	return ret;
    }

    /**
     * The border stays hidden until the mouse enters and is hidden again when it leaves; opacity
     * follows the same toggle, so the background is painted only while hovered.
     */
    protected void addInfoMgr(JButton button) {
    	button.setBorderPainted(false);
    	button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				(((JButton)e.getSource())).setBorderPainted(true);
				(((JButton)e.getSource())).setOpaque(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				(((JButton)e.getSource())).setBorderPainted(false);
				(((JButton)e.getSource())).setOpaque(false);
			}
		});
    }


    public static ImageIcon getIconFromResource(String resName) {

        // Picks the first ImageIO reader registered for the suffix of the name and reads image 0
        // from the class-path resource. Returns null when no reader matches, the resource is
        // missing or reading fails.
        Iterator it = ImageIO.getImageReadersBySuffix(StringUtilities.getFileNameSuffix(resName));
        if (it.hasNext()) {
            ImageReader ir = (ImageReader) it.next();
            InputStream is = IhmFactory.class.getClassLoader().getResourceAsStream(resName);
            if (is == null) {
                return null;
            }

            try {
                MemoryCacheImageInputStream fiis = new MemoryCacheImageInputStream(is);
                ir.setInput(fiis);
                BufferedImage bi = ir.read(0);
                fiis.close();
                return new ImageIcon(bi);
            } catch (IOException ioEx) {
            	//ignored
            } finally {
                // Runs on every path, closing the resource stream whether reading succeeded or
                // not.
                try {
                    is.close();
                } catch (IOException closeEx) {
                    //ignored
                }
            }
        }
        return null;
    }
}
