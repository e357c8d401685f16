/*
 * Variant of the HTML exporter that copies a different model workbook and writes Float and Amount
 * values with two decimals, a comma separator and no grouping, e.g. 1234.5 becomes 1234,50.
 */
package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.cp.obmevo.utils.HtmlTableWriter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

public class HtmlTableExporterXls97SR1 extends HtmlTableExporter {

	// deux décimales, virgule comme séparateur, sans séparateur de milliers
	private static DecimalFormat decF = new DecimalFormat("0.00");
	static{
		// getDecimalFormatSymbols returns a copy, so the changed symbols must be set back on the
		// format.
		DecimalFormatSymbols dfs = decF.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		decF.setDecimalFormatSymbols(dfs);
		decF.setGroupingUsed(false);
	}

	public HtmlTableExporterXls97SR1(Exporter exporter) {
		super(exporter);
	}

	@Override
	protected String getModelFileName() {
		return "/modeleExportObmevo-97SR1.xls";
	}

	@Override
	protected String formatted(Object o, Integer line) {
		Integer level = 3;
		String rawStr;
		Integer styleId;

		if (o instanceof Integer) {
			rawStr = ((Integer) o).toString();
			styleId = HtmlTableWriter.INTEGER_CELLFORMAT;

		} else if (o instanceof Float) {
			rawStr = decF.format(((Float) o).floatValue());
			styleId = HtmlTableWriter.FLOAT_CELLFORMAT;
		} else if (o instanceof Date) {
			rawStr = df.format(o);
			styleId = HtmlTableWriter.DATE_CELLFORMAT;
		} else if (o instanceof Amount) {
			rawStr = decF.format(((Amount) o).doubleValue());
			styleId = HtmlTableWriter.FLOAT_CELLFORMAT;
		} else if (o instanceof String) {
			rawStr = (String) o;
			styleId = HtmlTableWriter.TEXT_CELLFORMAT;
		} else {
			// Values of any other type go through toString, and null becomes an empty string.
			rawStr = (o!=null)?o.toString():"";
			styleId = -1;
		}

		if (line == 0)
			level = 1;
		if (line == 1)
			level = 2;

		return HtmlTableWriter.buildCell(rawStr, styleId, level);
	}

}
