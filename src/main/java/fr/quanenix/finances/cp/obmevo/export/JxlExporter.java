/*
 * Writes the export into a single Excel workbook through the JExcel API, with one worksheet per
 * element. buildSheet creates the worksheets recursively and records them per element id.
 * writeCell places each value in the last worksheet of its id as a number, date or text cell,
 * choosing the font by row: 16-point bold for row 0, 12-point bold for row 1, 10-point otherwise.
 * Past 65000 lines, splitSheet adds another worksheet, finish copies the first worksheet's two
 * header rows and merges into each added one, and close writes the workbook, so finish must come
 * before close.
 */
package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import jxl.Range;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;

/**
 *  Exporteur pour format excel (Jexcel API)
 */
public class JxlExporter extends ExportUndertaker
{
	private static final Logger logger = Logger.getLogger(JxlExporter.class);

	// limite des feuilles excel 65536 lignes
	// on écrit au plus 65000 lignes par feuille
	private static final int MAX_ROWS_PER_SHEET = 65000;

	WritableFont fontEntete1 = new WritableFont(WritableFont.TIMES, 16, WritableFont.BOLD, false);
	WritableFont fontEntete2 = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false);
	WritableFont fontAutre = new WritableFont(WritableFont.TIMES, 10);

	/**
	 * Indexes 0, 1 and 2 match row 0, row 1 and all other rows; the formats are shared by every
	 * integer cell.
	 */
	private WritableCellFormat[] integerFormats = { new WritableCellFormat(fontEntete1, NumberFormats.INTEGER),
			new WritableCellFormat(fontEntete2, NumberFormats.INTEGER), new WritableCellFormat(fontAutre, NumberFormats.INTEGER) };
	/**
	 * Filled lazily by writeCell with the same row indexing.
	 */
	private WritableCellFormat[] dateFormats = new WritableCellFormat[3];

	private Hashtable<String, Vector<WritableSheet>> sheets = new Hashtable<String, Vector<WritableSheet>>(); // id ->
																												// vector[writableSheet]

	private Exporter caller;
	private WritableWorkbook workbook = null;

	public JxlExporter(Exporter caller)
	{
		this.caller = caller;
	}

	@Override
	void initialize() throws Exception
	{
		WorkbookSettings ws = new WorkbookSettings();

		// JExcel then writes through a temporary file in the working directory instead of keeping
		// the whole workbook in memory.
		ws.setUseTemporaryFileDuringWrite(true);
		ws.setTemporaryFileDuringWriteDirectory(new File("."));
		ws.setCellValidationDisabled(true);
		ws.setGCDisabled(false);

		workbook = Workbook.createWorkbook(caller.fDest, ws);
	}

	@Override
	void buildSheet(ExportElementModel eem) throws Exception
	{
		Vector<WritableSheet> v = sheets.get(eem.getId());

		if (v == null)
			v = new Vector<WritableSheet>();
		sheets.put(eem.getId(), v);

		// Each new sheet is named by the element's label and appended after all existing sheets.
		v.add(workbook.createSheet(eem.getLibelle(), workbook.getNumberOfSheets()));

		for (ExportElementModel e : eem.getEnfants())
			buildSheet(e);

		// Every call, recursive ones included, overwrites firstSheetId, so when the outermost call
		// returns it holds that call's own id.
		caller.firstSheetId = eem.getId();
	}

	@Override
	void finish() throws Exception
	{
		// Must run after all data cells are written, because the header rows are copied from the
		// first sheet's current content.
		enteteNewSheets();
	}

	@Override
	void close()
	{
		if (workbook != null)
		{
			try
			{
				// The workbook is closed even if writing fails; any failure is logged and rethrown.
				try
				{
					workbook.write();
				}
				finally
				{
					workbook.close();
					workbook = null;
				}
			}
			catch (Throwable t)
			{
				logger.error("Erreur lors de l'écriture du classeur excel", t);
				throw new RuntimeException(t);
			}
		}
	}

	@Override
	boolean sheetExists(String sheetId)
	{
		Vector<WritableSheet> v = sheets.get(sheetId);
		if (v != null)
			return true;
		return false;
	}

	@Override
	int getLastLineLastSheet(String sheetId)
	{
		WritableSheet ws = getLastSheet(sheetId);
		// A sheet with fewer than 2 used rows is reported as 2, the two header rows.
		return ws.getRows() < 2 ? 2 : ws.getRows();
	}

	@Override
	void flushLine(String el)
	{ /* ne fait rien */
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

		WritableSheet sheet = getLastSheet(sheetId);

		if (o instanceof Integer)
		{
			WritableCellFormat integerFormat = integerFormats[newline == 0 ? 0 : (newline == 1 ? 1 : 2)];
			jxl.write.Number number = new jxl.write.Number(col, newline, ((Integer) o).intValue(), integerFormat);

			sheet.addCell(number);
		}
		else if (o instanceof Float)
		{
			// Each Float cell gets its own new format, built from the row's font and
			// NumberFormats.FLOAT.
			WritableCellFormat floatFormat = new WritableCellFormat(
					(newline == 0 ? fontEntete1 : (newline == 1 ? fontEntete2 : fontAutre)), NumberFormats.FLOAT);

			jxl.write.Number number = new jxl.write.Number(col, newline, ((Float) o).floatValue(), floatFormat);

			sheet.addCell(number);
		}
		else if (o instanceof Date)
		{
			// Unlike the HTML exporter, this read has no default format. One custom format per
			// font, built at the first date: jxl allows a few hundred custom formats per workbook.
			int f = newline == 0 ? 0 : (newline == 1 ? 1 : 2);
			if (dateFormats[f] == null)
				dateFormats[f] = new WritableCellFormat((newline == 0 ? fontEntete1 : (newline == 1 ? fontEntete2 : fontAutre)),
						new DateFormat(System.getProperty("obmevo.date.format")));

			DateTime date = new DateTime(col, newline, ((Date) o), dateFormats[f]);
			sheet.addCell(date);
		}
		else if (o instanceof Amount)
		{
			// Amount values are written as doubles, with the same per-row font and float format as
			// Float.
			WritableCellFormat floatFormat = new WritableCellFormat(
					(newline == 0 ? fontEntete1 : (newline == 1 ? fontEntete2 : fontAutre)), NumberFormats.FLOAT);
			jxl.write.Number number = new jxl.write.Number(col, newline, ((Amount) o).doubleValue(), floatFormat);
			sheet.addCell(number);
		}
		else
		{
			if (o != null)
				logger.debug(sheetId + " -> " + o.getClass().getName());
			else
				logger.debug("writting null data");

			// Any value not matched above, null included, is written as a label in the row's font.
			Label label = new Label(col, newline, (String) o,
					new WritableCellFormat(newline == 0 ? fontEntete1 : (newline == 1 ? fontEntete2 : fontAutre)));
			sheet.addCell(label);
		}
	}

	@Override
	void mergeCells(String sheetId, int col1, int row1, int col2, int row2)
	{
		WritableSheet _ws = getLastSheet(sheetId);

		try
		{
			// Any exception from the merge is dropped.
			_ws.mergeCells(col1, row1, col2, row2);
		}
		catch (Exception e)
		{
		}
	}

	protected int afterSheet(String id)
	{
		// Returns the position after the named sheet, skipping index 0; e.g. names [A, B, C] with
		// id C gives 3, while the first sheet's name or an unknown name gives 1.
		String[] names = workbook.getSheetNames();
		for (int i = 1; i < names.length; i++)
		{
			if (names[i].equals(id))
				return i + 1;
		}

		return 1;
	}

	protected WritableSheet getLastSheet(String sheetId)
	{
		Vector<WritableSheet> v = sheets.get(sheetId);
		if (v != null)
			return v.get(v.size() - 1);

		return null;
	}

	protected WritableSheet getRootSheetBefore(String id)
	{
		WritableSheet ret = null;

		ElementModel e = caller.getEMFromId(id);
		if (e.getSimpleParent() != null)
		{
			String pName = e.getSimpleParent().getElement();
			ret = sheets.get(pName).get(0);
		}

		return ret;
	}

	protected WritableSheet splitSheet(String id)
	{
		Vector<WritableSheet> v = sheets.get(id);

		WritableSheet wsRef = v.get(0);
		// Named from the first sheet plus the list size, e.g. Lignes_1 then Lignes_2, and inserted
		// just after the last sheet of this id.
		WritableSheet ws = workbook.createSheet(wsRef.getName() + "_" + v.size(),
				afterSheet(v.get(v.size() - 1).getName()));

		v.add(ws);

		// Returns the workbook's last sheet, which is the new sheet only when it was inserted at
		// the end.
		return workbook.getSheet(workbook.getNumberOfSheets() - 1);
	}

	// recopie les deux lignes d'en-tête et les fusions de la première feuille dans les feuilles issues d'un split
	private void enteteNewSheets() throws RowsExceededException, WriteException
	{
		for (Vector<WritableSheet> v : sheets.values())
		{
			if (v.size() > 1)
			{
				WritableSheet wsRef = v.get(0);

				for (int iv = 1; iv < v.size(); iv++)
				{
					WritableSheet ws = v.get(iv);

					for (int i = 0; i < 2; i++)
					{
						for (int j = 0; j < wsRef.getColumns(); j++)
						{
							// Copies rows 0 and 1 across all used columns of the first sheet, and
							// gives each copy its own format built from the source format.
							WritableCell readCell = (WritableCell) wsRef.getCell(j, i);
							WritableCell newCell = readCell.copyTo(j, i);
							CellFormat readFormat = readCell.getCellFormat();
							if (readFormat != null)
							{
								WritableCellFormat newFormat = new WritableCellFormat(readFormat);
								newCell.setCellFormat(newFormat);
							}
							ws.addCell(newCell);
						}
					}

					for (int mc = 0; mc < wsRef.getMergedCells().length; mc++)
					{
						Range r = wsRef.getMergedCells()[mc];

						// Each branch passes the lower column and the lower row first, whatever
						// corner order the range reports.
						if (r.getTopLeft().getColumn() < r.getBottomRight().getColumn()) // left to right
						{
							if (r.getTopLeft().getRow() < r.getBottomRight().getRow()) // top to bottom
								ws.mergeCells(r.getTopLeft().getColumn(), r.getTopLeft().getRow(),
										r.getBottomRight().getColumn(), r.getBottomRight().getRow());
							else // bottom to top
								ws.mergeCells(r.getTopLeft().getColumn(), r.getBottomRight().getRow(),
										r.getBottomRight().getColumn(), r.getTopLeft().getRow());
						}
						else // right to left
						{
							if (r.getTopLeft().getRow() < r.getBottomRight().getRow()) // top to bottom
								ws.mergeCells(r.getBottomRight().getColumn(), r.getTopLeft().getRow(),
										r.getTopLeft().getColumn(), r.getBottomRight().getRow());
							else // bottom to top
								ws.mergeCells(r.getBottomRight().getColumn(), r.getBottomRight().getRow(),
										r.getTopLeft().getColumn(), r.getTopLeft().getRow());
						}
					}
				}
			}
		}
	}

}
