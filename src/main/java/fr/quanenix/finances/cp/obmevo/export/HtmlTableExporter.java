/*
 * Writes each exported element as a separate HTML table saved under an .xls name, after copying a
 * model workbook to the destination path. buildSheet opens one HtmlSheet per element, recursing
 * through children, and keeps them in a map from element id to a list of sheets. writeCell buffers
 * each value in the last sheet of its id, and flushLine writes the buffered row. When the caller's
 * line count for an id reaches 65000 times its sheet count, splitSheet opens another file that
 * repeats the first sheet's title and name rows. initialize must run before buildSheet because it
 * sets the file prefix.
 */
package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.cp.utils.StringUtilities;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.cp.obmevo.utils.HtmlTableWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  Exporteur HTML rudimentaire, un fichier par feuille
 */
public class HtmlTableExporter extends ExportUndertaker
{
	private static final Logger logger = Logger.getLogger(HtmlTableExporter.class);

	// limite des feuilles excel 65536 lignes
	// on écrit au plus 65000 lignes par feuille
	private static final int MAX_ROWS_PER_SHEET = 65000;

	/**
	 * Each id maps to its sheets in creation order: index 0 is the sheet buildSheet opened, later
	 * entries come from splitSheet, and the last entry receives new cells.
	 */
	private Hashtable<String, Vector<HtmlSheet>> sheets = new Hashtable<String, Vector<HtmlSheet>>(); // id ->
																										// vector[HtmlSheet]

	private Exporter caller;
	/**
	 * Destination path without its suffix, set by initialize; every sheet file name starts with
	 * it.
	 */
	private String workbookPrefix = null;

	private HtmlSheet mainSheet;
	
	/**
	 * Dates use the obmevo.date.format property, or dd/MM/yyyy when it is unset.
	 */
	protected SimpleDateFormat df = new SimpleDateFormat(System.getProperty("obmevo.date.format", "dd/MM/yyyy"));

	public HtmlTableExporter(Exporter caller)
	{
		this.caller = caller;
	}

	protected String getModelFileName()
	{
		return "/modeleExportObmevo.xls";
	}

	@Override
	void initialize() throws Exception
	{
		String dirRessources = System.getProperty("obmevo.resources.location");
		// Copy failures are printed rather than thrown, so initialize still sets the prefix when
		// the model file cannot be read.
		recopieFichier(dirRessources + getModelFileName(), caller.fDest.getPath(), true);
		workbookPrefix = StringUtilities.removeFileNameSuffix(caller.fDest.getPath());
	}
	
	void recopieFichier(String src, String dst, boolean overwrite)
	{
		FileChannel in = null;
		FileChannel out = null;
		try
		{
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();
			// transferTo copies from offset 0 for the source's full size in a single call.
			in.transferTo(0, in.size(), out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Each channel is closed in its own try so that a failing close on one still lets the
			// other close; close errors are dropped.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	void addRefInMainSheet(String libelle, boolean addPrefix)
	{
		String fileName;

		if (addPrefix)
			fileName = workbookPrefix + "_" + libelle + ".xls";
		else
			fileName = libelle + ".xls";

		String href = "<A HREF=\"file:///" + fileName + "\">" + libelle + "</A>";
	}

	@Override
	void buildSheet(ExportElementModel eem) throws Exception
	{
		// An existing list is reused, so a repeated id keeps its earlier sheets and the new one
		// becomes the last, which writeCell targets.
		Vector<HtmlSheet> v = sheets.get(eem.getId());

		if (v == null)
			v = new Vector<HtmlSheet>();
		sheets.put(eem.getId(), v);

		// With a prefix of out/report and label Lignes, the file becomes out/report_Lignes.xls
		// once open appends the suffix.
		String fileName = workbookPrefix + "_" + eem.getLibelle();

		HtmlSheet sheet = new HtmlSheet();
		sheet.open(fileName);
		addRefInMainSheet(eem.getLibelle(), true);
		v.add(sheet);

		// Children are built depth-first after their parent, so the parent's file is opened first.
		for (ExportElementModel e : eem.getEnfants())
			buildSheet(e);

		// Every call, recursive ones included, overwrites firstSheetId, so when the outermost call
		// returns it holds that call's own id.
		caller.firstSheetId = eem.getId();
	}

	@Override
	void finish() throws Exception
	{
	}

	@Override
	void close()
	{
		// Split sheets are included; a sheet that splitSheet already closed is skipped inside
		// HtmlSheet.close because its writer is null.
		Enumeration elems = sheets.keys();
		while (elems.hasMoreElements())
		{
			String k = (String) elems.nextElement();
			Vector<HtmlSheet> v = sheets.get(k);
			for (HtmlSheet s : v)
			{
				s.close();
			}
		}
	}

	@Override
	boolean sheetExists(String sheetId)
	{
		// Only the presence of the id counts, even if its list were empty.
		Vector<HtmlSheet> v = sheets.get(sheetId);
		if (v != null)
			return true;
		return false;
	}

	@Override
	int getLastLineLastSheet(String sheetId)
	{
		HtmlSheet ws = getLastSheet(sheetId);
		// A count below 2 is reported as 2, the two header rows; rowCount grows by one per flushed
		// titles, names or entry row.
		return ws.getRows() < 2 ? 2 : ws.getRows();
	}

	@Override
	void writeCell(String sheetId, Object o, int line, int col, boolean bypassLineRenum) throws Exception
	{
		int newline = 0;
		if (bypassLineRenum)
			newline = line;
		else
		{
			// renumérotation des lignes
			int _ligne = caller.getLastLine(sheetId);
			if (_ligne >= MAX_ROWS_PER_SHEET * (sheets.get(sheetId).size()))
				splitSheet(sheetId);
			newline = _ligne;
			newline = (_ligne % MAX_ROWS_PER_SHEET) + 2;
		}

		HtmlSheet sheet = getLastSheet(sheetId);
		// formatted and the branch below use line as passed: 0 buffers a title, 1 a name, and any
		// other value a cell of the current entry row.
		String s = formatted(o, line);
		if (line == 0)
			sheet.addTitle(s, col);
		else if (line == 1)
			sheet.addName(s, col);
		else
			sheet.addEntry(s, col);
	}

	@Override
	void mergeCells(String sheetId, int col1, int row1, int col2, int row2)
	{
		HtmlSheet _ws = getLastSheet(sheetId);
		_ws.mergeCells(col1, row1, col2, row2);
	}

	@Override
	void flushLine(String sheetId)
	{
		HtmlSheet _ws = getLastSheet(sheetId);
		// Writes the buffered entry row, first writing the title and name rows if they have not
		// been written yet.
		_ws.flushLine();
	}

	/**
	 * Construit la cellule HTML : ligne 0 = titre (niveau 1), ligne 1 = noms (niveau 2), sinon niveau 3.
	 */
	protected String formatted(Object o, Integer line)
	{
		// Each branch sets a raw string and a HtmlTableWriter style id, and buildCell combines
		// them with the level; a value of none of the listed types gets style -1.
		Integer level = 3;
		String rawStr; Integer styleId;

		if (o instanceof Integer)
		{
			rawStr = ((Integer) o).toString();
			styleId = HtmlTableWriter.INTEGER_CELLFORMAT;
			
		}
		else if (o instanceof Float)
		{
			rawStr = ((Float) o).toString();
			styleId = HtmlTableWriter.FLOAT_CELLFORMAT;
		}
		else if (o instanceof Date)
		{
			rawStr = df.format(o);
			styleId = HtmlTableWriter.DATE_CELLFORMAT;
		}
		else if (o instanceof Amount)
		{
			Double d = new Double(((Amount) o).doubleValue());
			rawStr = d.toString();
			styleId = HtmlTableWriter.FLOAT_CELLFORMAT;
		}
		else if (o instanceof String)
		{
			rawStr = (String) o;
			styleId = HtmlTableWriter.TEXT_CELLFORMAT;
		}
		else
		{
			rawStr = (String) o;
			styleId = -1;
		}
		
		if(line == 0)
			level = 1;
		if(line == 1)
			level = 2;
		
		return HtmlTableWriter.buildCell(rawStr, styleId, level);
	}

	/**
	 * Returns 1 whatever the id.
	 */
	protected int afterSheet(String id)
	{
		return 1;
	}

	protected HtmlSheet getLastSheet(String sheetId)
	{
		// Returns null when the id was never built.
		Vector<HtmlSheet> v = sheets.get(sheetId);
		if (v != null)
			return v.get(v.size() - 1);

		return null;
	}

	protected HtmlSheet getRootSheetBefore(String id)
	{
		HtmlSheet ret = null;

		ElementModel e = caller.getEMFromId(id);
		if (e.getSimpleParent() != null)
		{
			String pName = e.getSimpleParent().getElement();
			// Takes the parent's first sheet, the one buildSheet opened, never a split one.
			ret = sheets.get(pName).get(0);
		}

		return ret;
	}

	protected HtmlSheet splitSheet(String id)
	{
		Vector<HtmlSheet> v = sheets.get(id);

		// New names derive from the first sheet, so they do not nest: the first split of
		// out/report_Lignes is out/report_Lignes_01.
		HtmlSheet wsRef = v.get(0);

		getLastSheet(id);

		// The first sheet's file is closed here; close later skips it because its writer is then
		// null.
		wsRef.close();
		HtmlSheet ws = new HtmlSheet();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(2);
		nf.setMaximumIntegerDigits(3);
		// Formats the number of sheets already in the list with at least two and at most three
		// integer digits, so a size of 1 becomes 01.
		String sb = nf.format(v.size());
		String fname = wsRef.getName() + "_" + sb;
		ws.open(fname);
		addRefInMainSheet(fname, false);
		// la nouvelle feuille reprend les titres et noms de la première
		ws.titles = wsRef.titles;
		ws.names = wsRef.names;
		ws.maxTitle = wsRef.maxTitle;
		ws.maxName = wsRef.maxName;
		ws.flushTitles();
		ws.flushNames();
		v.add(ws);
		return ws;
	}

	/**
	 * Buffers one row of each kind: titles and names are each written once, as the first two rows,
	 * while entries are refilled and written on every flushLine. An array grows by half when a
	 * column would not fit, and the gap before a column is padded with empty formatted cells.
	 */
	protected class HtmlSheet
	{
		String name; // nom de la feuilles
		HtmlTableWriter writer;
		String[] titles;
		String[] names;
		String[] entries;
		int curTitle;
		int curName;
		int curEntry;
		int maxTitle;
		int maxName;
		int maxEntry;
		int colCount;
		int rowCount;

		boolean titlesFlushed;
		boolean namesFlushed;

		void open(String fname)
		{
			try
			{
				// The .xls suffix is appended here; an open failure is logged and rethrown as an
				// unchecked exception.
				FileWriter out = new FileWriter(fname + ".xls");
				writer = new HtmlTableWriter(out);
			}
			catch (IOException e)
			{
				logger.error("HtmlSheet.open(" + fname + ")", e);
				throw new IllegalStateException("HtmlSheet.open(" + fname + ")", e);
			}
			name = fname;
			// Every buffer starts with 100 columns.
			titles = new String[100];
			names = new String[100];
			entries = new String[100];
			maxTitle = 0;
			maxName = 0;
			maxEntry = 0;
			rowCount = 0;
			titlesFlushed = false;
			namesFlushed = false;
		}

		void close()
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					logger.error("HtmlSheet.close()", e);
				}
				writer = null;
			}
		}

		String getName()
		{
			return name;
		}

		int getRows()
		{
			return rowCount;
		}

		void addTitle(String s, int col)
		{
			// Once the titles are written, later titles are dropped.
			if (!titlesFlushed)
			{
				// Grows by 50% each time a column does not fit, e.g. 100 to 150, then 225.
				if (col >= titles.length || maxTitle >= titles.length)
				{
					// on etend la matrice de 50%
					int oldlength = titles.length;
					int newlength = oldlength + oldlength / 2;
					String[] tm;
					tm = new String[newlength];
					for (int i = 0; i < oldlength; i++)
						tm[i] = titles[i];
					titles = tm;
				}
				// Pads each column strictly between maxTitle and col with an empty level-1 cell,
				// e.g. maxTitle 0 and col 3 fill columns 1 and 2; a col at or below maxTitle is
				// overwritten in place.
				while (maxTitle + 1 < col)
				{
					maxTitle++;
					titles[maxTitle] = formatted("", 0);
				}

				titles[col] = s;
				if (col > maxTitle)
					maxTitle = col;
			}
		}

		void addName(String s, int col)
		{
			if (!namesFlushed)
			{
				if (col >= names.length || maxName >= names.length)
				{
					// on etend la matrice de 50%
					int oldlength = names.length;
					int newlength = oldlength + oldlength / 2;
					String[] tm;
					tm = new String[newlength];
					for (int i = 0; i < oldlength; i++)
						tm[i] = names[i];
					names = tm;
				}
				// Same padding as titles, with empty level-2 cells.
				while (maxName + 1 < col)
				{
					maxName++;
					names[maxName] = formatted("", 1);
				}
				names[col] = s;
				if (col > maxName)
					maxName = col;
			}
		}

		void addEntry(String s, int col)
		{
			if (col >= entries.length || maxEntry >= entries.length)
			{
				// on etend la matrice de 50%
				int oldlength = entries.length;
				int newlength = oldlength + oldlength / 2;
				String[] tm;
				tm = new String[newlength];
				for (int i = 0; i < oldlength; i++)
					tm[i] = entries[i];
				entries = tm;
			}
			while (maxEntry + 1 < col)
			{
				maxEntry++;
				// The 999 only makes formatted choose level 3.
				entries[maxEntry] = formatted("", 999);
			}
			entries[col] = s;
			if (col > maxEntry)
				maxEntry = col;
		}

		void mergeCells(int col1, int row1, int col2, int row2)
		{

		}

		void flushTitles()
		{
			// Passes the highest filled column along with the array.
			writer.writeNext(titles, maxTitle);
			titlesFlushed = true;
			rowCount++;
		}

		void flushNames()
		{
			writer.writeNext(names, maxName);
			namesFlushed = true;
			rowCount++;
		}

		void flushLine()
		{
			if (!titlesFlushed)
			{
				flushTitles();
			}
			if (!namesFlushed)
			{
				flushNames();
			}
			writer.writeNext(entries, maxEntry);
			// Only the high-water mark resets; old cells stay in the array until the next row
			// overwrites or pads over them.
			maxEntry = 0; // reset de la ligne
			rowCount++;
		}
	}

}
