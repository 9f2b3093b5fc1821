package eu.ralnevia.apps.android.mlb.export;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.a.c.c.c;
import org.apache.a.c.c.t;
import org.apache.a.c.c.w;
import org.apache.a.e.b.b;
import org.apache.a.e.b.f;
import org.apache.a.e.b.i;

/**
 * Utility class to export trips to Excel format (.xls).
 */
public class ExcelExporter extends TripExporter {

	private OutputStream output;

	private w workbook;

	private t sheet;

	/**
	 * Index of the last row used. The header sits in row 0, so the first pre-incremented trip row
	 * is row 1.
	 */
	private int rowIndex;

	private c boldStyle;

	private c textStyle;

	private c dateStyle;

	public ExcelExporter(Context context) {
		super(context, true);
	}

	@Override
	protected void finishExport() throws IOException {
		// The stream stored by startExport is used only here.
		workbook.a(output);
	}

	@Override
	protected void startExport(OutputStream out) {
		this.output = out;

		workbook = new w();
		sheet = workbook.d();

		// column widths are given in 1/256ths of a character
		int charWidth = 256;
		int columnWidth;
		int col = 0;
		// 20 * 256 = 5120 units for a column about twenty characters wide; the wide columns use 40
		// * 256 = 10240.
		columnWidth = 20 * charWidth;
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		// Column 5 is the first wide column; columns 7 and 11 get the same width.
		columnWidth = 40 * charWidth;
		sheet.a(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.a(col++, columnWidth);
		columnWidth = 40 * charWidth;
		sheet.a(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		sheet.a(col++, columnWidth);
		columnWidth = 40 * charWidth;
		sheet.a(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.a(col++, columnWidth);

		// Thirteen widths are set, columns 0 to 12, one for each header cell.
		textStyle = workbook.g();
		f textFont = workbook.e();
		textFont.a((short) 700);
		textStyle.a(textFont);

		boldStyle = workbook.g();
		boldStyle.a(true);

		dateStyle = workbook.g();
		dateStyle.a(workbook.k().a("yyyy-MM-dd HH:mm"));

	}

	@Override
	protected String fileExtension() {
		return ".xls";
	}

	@Override
	protected void writeNote(String csvNote) {
		++rowIndex; // leave an empty row before the note
		++rowIndex;

		i row = sheet.a(rowIndex);
		b cell = row.c(0);
		cell.a(csvNote);
	}

	@Override
	protected void writeSumRow(String csvTotalTripsField, double totalDistance, double totalTrips) {
		// A single step, so the totals row directly follows the last trip row with no gap.
		++rowIndex;

		// Fonts and styles are created anew on every call rather than reused from startExport.
		f boldFont = workbook.e();
		boldFont.a((byte) 1);
		c totalsStyle = workbook.g();
		totalsStyle.a(boldFont);
		c totalsAlignRight = workbook.g();
		totalsAlignRight.a(boldFont);
		totalsAlignRight.b((short) 3);

		i row = sheet.a(rowIndex);

		b cell;
		/* total trips */
		cell = row.c(1);

		cell.a(csvTotalTripsField);
		cell.a(totalsAlignRight);

		cell = row.c(2);
		cell.a(totalTrips);
		cell.a(totalsStyle);

		/* total distance */
		cell = row.c(4);
		cell.a(totalDistance);
		cell.a(totalsStyle);
	}

	@Override
	protected void writeDetailedTripRow(Date startDate, Date endDate, double csvDistance,
			double csvAverageSpeed, double csvTripCost, String csvPurpose, String csvStartAddress,
			String csvDestinationAddress, String csvAverageAccuracy, Double csvStartLatitude,
			Double csvStartLongitude, String csvDestinationLatitude, String csvDestinationLongitude) {
		// Each detail row takes the next index; the index only grows, so no row is written twice.
		++rowIndex;

		i row = sheet.a(rowIndex);
		row.a((float) 38);

		b cell;
		cell = row.c(0);
		cell.a(startDate);
		cell.a(dateStyle);

		cell = row.c(1);
		cell.a(endDate);
		cell.a(dateStyle);

		cell = row.c(2);
		cell.a(csvDistance);

		cell = row.c(3);
		cell.a(csvAverageSpeed);

		cell = row.c(4);
		cell.a(csvTripCost);

		cell = row.c(5);
		cell.a(boldStyle);
		cell.a(csvPurpose);

		cell = row.c(6);
		cell.a(csvStartAddress);

		cell = row.c(7);
		cell.a(boldStyle);
		cell.a(csvDestinationAddress);

		cell = row.c(8);
		cell.a(csvAverageAccuracy);

		cell = row.c(9);
		// A null coordinate skips the set call, so nothing is put into that cell here.
		if (csvStartLatitude != null)
			cell.a(csvStartLatitude.doubleValue());

		cell = row.c(10);
		if (csvStartLongitude != null)
			cell.a(csvStartLongitude.doubleValue());

		cell = row.c(11);
		if (csvDestinationLatitude != null)
			cell.a(csvDestinationLatitude);

		cell = row.c(12);
		cell.a(csvDestinationLongitude);
	}

	@Override
	protected void writeHeader(String csvStartDate, String csvEndDate, String csvDistance,
			String csvPurpose, String csvStartAddress, String csvDestinationAddress,
			String csvAverageAccuracy, String csvStartLatitude, String csvStartLongitude,
			String csvDestinationLatitude, String csvDestinationLongitude, String csvOdometerStart,
			String csvOdometerEnd) {
		// the header always goes into the first row
		i row = sheet.a(0);

		b cell;

		cell = row.c(0);
		cell.a(textStyle);
		cell.a(csvStartDate);

		cell = row.c(1);
		cell.a(textStyle);
		cell.a(csvEndDate);

		cell = row.c(2);
		cell.a(textStyle);
		cell.a(csvDistance);

		cell = row.c(3);
		cell.a(textStyle);
		cell.a(csvPurpose);

		cell = row.c(4);
		cell.a(textStyle);
		cell.a(csvStartAddress);

		cell = row.c(5);
		cell.a(textStyle);
		cell.a(csvDestinationAddress);

		cell = row.c(6);
		cell.a(textStyle);
		cell.a(csvAverageAccuracy);

		cell = row.c(7);
		cell.a(textStyle);
		cell.a(csvStartLatitude);

		cell = row.c(8);
		cell.a(textStyle);
		cell.a(csvStartLongitude);

		cell = row.c(9);
		cell.a(textStyle);
		cell.a(csvDestinationLatitude);

		cell = row.c(10);
		cell.a(textStyle);
		cell.a(csvDestinationLongitude);

		cell = row.c(11);
		cell.a(textStyle);
		cell.a(csvOdometerStart);

		cell = row.c(12);
		cell.a(textStyle);
		cell.a(csvOdometerEnd);
	}

	@Override
	protected String mimeType() {
		return "application/vnd.ms-excel";
	}
}
