/*
 * Builds a one-sheet .xls workbook in memory with Apache POI and writes it to the stream only when
 * finishExport runs. startExport creates the workbook, sheet, column widths and shared cell
 * styles, so it must come before any row method. rowIndex is the shared row cursor: the header
 * sits in row 0, each trip or sum row takes the next row, and a note skips one row to leave a gap.
 * Trip and sum rows take Date and double values, so cells hold real dates and numbers that a
 * spreadsheet can sort and sum.
 */
package eu.ralnevia.apps.android.mlb.export;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;

/**
 * Utility class to export trips to Excel format (.xls).
 */
public class ExcelExporter extends TripExporter {

	/**
	 * Kept from startExport until finishExport writes the workbook into it; the stream is left
	 * open here.
	 */
	private OutputStream output;

	private HSSFWorkbook workbook;

	private HSSFSheet sheet;

	/**
	 * Starts at 0, the header row, and row writers increment it before creating a row, so the
	 * first trip lands in row 1.
	 */
	private int rowIndex;

	/**
	 * The three styles are created once in startExport and shared by every cell that uses them:
	 * wrapping for addresses, bold for headings, a date format for the two dates.
	 */
	private HSSFCellStyle wrapStyle;

	private HSSFCellStyle textStyle;

	private HSSFCellStyle dateStyle;

	public ExcelExporter(Context context) {
		super(context, true);
	}

	@Override
	protected void finishExport() throws IOException {
		workbook.write(output);
	}

	@Override
	protected void startExport(OutputStream out) {
		this.output = out;

		workbook = new HSSFWorkbook();
		sheet = workbook.createSheet();

		// column widths are given in 1/256ths of a character
		int charWidth = 256;
		int columnWidth;
		int col = 0;
		// Thirteen columns, one per heading: 20 characters (5120 units) each, except 40 for the
		// departure address, destination address and note columns at indexes 5, 7 and 11.
		columnWidth = 20 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 40 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 40 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 40 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		columnWidth = 20 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);

		textStyle = workbook.createCellStyle();
		Font textFont = workbook.createFont();
		textFont.setBold(true);
		textStyle.setFont(textFont);

		wrapStyle = workbook.createCellStyle();
		wrapStyle.setWrapText(true);

		dateStyle = workbook.createCellStyle();
		// An Excel format code in which mm after HH means minutes; without this style a date cell
		// shows its raw serial number.
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-MM-dd HH:mm"));

	}

	@Override
	protected String fileExtension() {
		return ".xls";
	}

	@Override
	protected void writeNote(String note) {
		++rowIndex; // leave an empty row before the note
		++rowIndex;

		// After a last row at index 5, the two increments put the note in row 7 and leave row 6
		// empty.
		Row row = sheet.createRow(rowIndex);
		Cell cell = row.createCell(0);
		cell.setCellValue(note);
	}

	/**
	 * Puts the label right-aligned under the arrival date column, the total distance under driven
	 * and the total reimbursement under its heading, all underlined.
	 */
	@Override
	protected void writeSumRow(String label, double reimbursement, double distance) {
		++rowIndex;

		// A new font and two new styles are made on every call rather than once in startExport, so
		// each sum row carries its own underlined styles.
		Font underlineFont = workbook.createFont();
		underlineFont.setUnderline(Font.U_SINGLE);
		HSSFCellStyle totalsStyle = workbook.createCellStyle();
		totalsStyle.setFont(underlineFont);
		HSSFCellStyle totalsAlignRight = workbook.createCellStyle();
		totalsAlignRight.setFont(underlineFont);
		totalsAlignRight.setAlignment(HorizontalAlignment.RIGHT);

		Row row = sheet.createRow(rowIndex);

		Cell cell;
		/* label and total distance */
		cell = row.createCell(1);

		cell.setCellValue(label);
		cell.setCellStyle(totalsAlignRight);

		cell = row.createCell(2);
		// Written as a raw double with no number format, unlike the date cells.
		cell.setCellValue(distance);
		cell.setCellStyle(totalsStyle);

		/* total reimbursement */
		cell = row.createCell(4);
		cell.setCellValue(reimbursement);
		cell.setCellStyle(totalsStyle);
	}

	@Override
	protected void writeDetailedTripRow(Date departureDate, Date arrivalDate, double driven,
			double averageAccuracy, double reimbursement, String departureAddress,
			String departurePosition, String destinationAddress, String destinationPosition,
			Double odometerDeparture, Double odometerArrival, String note, String category) {
		++rowIndex;

		Row row = sheet.createRow(rowIndex);
		// The extra height gives the wrapped address cells room for their text.
		row.setHeightInPoints(38);

		Cell cell;
		cell = row.createCell(0);
		// Kept as a typed date value; dateStyle makes it display as date and time.
		cell.setCellValue(departureDate);
		cell.setCellStyle(dateStyle);

		cell = row.createCell(1);
		cell.setCellValue(arrivalDate);
		cell.setCellStyle(dateStyle);

		cell = row.createCell(2);
		cell.setCellValue(driven);

		cell = row.createCell(3);
		cell.setCellValue(averageAccuracy);

		cell = row.createCell(4);
		cell.setCellValue(reimbursement);

		cell = row.createCell(5);
		cell.setCellStyle(wrapStyle);
		cell.setCellValue(departureAddress);

		cell = row.createCell(6);
		cell.setCellValue(departurePosition);

		cell = row.createCell(7);
		cell.setCellStyle(wrapStyle);
		cell.setCellValue(destinationAddress);

		cell = row.createCell(8);
		cell.setCellValue(destinationPosition);

		cell = row.createCell(9);
		// A null odometer reading skips the set call, so nothing is put into that cell here.
		if (odometerDeparture != null)
			cell.setCellValue(odometerDeparture.doubleValue());

		cell = row.createCell(10);
		if (odometerArrival != null)
			cell.setCellValue(odometerArrival.doubleValue());

		cell = row.createCell(11);
		// Only a non-null note is set, while the category below is passed on unconditionally.
		if (note != null)
			cell.setCellValue(note);

		cell = row.createCell(12);
		cell.setCellValue(category);
	}

	/**
	 * Writes straight into row 0 without touching rowIndex and styles every heading bold; the
	 * thirteen headings line up with the column widths set in startExport.
	 */
	@Override
	protected void writeHeader(String departureDate, String arrivalDate, String driven,
			String averageAccuracy, String reimbursement, String departureAddress,
			String departurePosition, String destinationAddress, String destinationPosition,
			String odometerDeparture, String odometerArrival, String note,
			String category) {
		// the header always goes into the first row
		Row row = sheet.createRow(0);

		Cell cell;

		cell = row.createCell(0);
		cell.setCellStyle(textStyle);
		cell.setCellValue(departureDate);

		cell = row.createCell(1);
		cell.setCellStyle(textStyle);
		cell.setCellValue(arrivalDate);

		cell = row.createCell(2);
		cell.setCellStyle(textStyle);
		cell.setCellValue(driven);

		cell = row.createCell(3);
		cell.setCellStyle(textStyle);
		cell.setCellValue(averageAccuracy);

		cell = row.createCell(4);
		cell.setCellStyle(textStyle);
		cell.setCellValue(reimbursement);

		cell = row.createCell(5);
		cell.setCellStyle(textStyle);
		cell.setCellValue(departureAddress);

		cell = row.createCell(6);
		cell.setCellStyle(textStyle);
		cell.setCellValue(departurePosition);

		cell = row.createCell(7);
		cell.setCellStyle(textStyle);
		cell.setCellValue(destinationAddress);

		cell = row.createCell(8);
		cell.setCellStyle(textStyle);
		cell.setCellValue(destinationPosition);

		cell = row.createCell(9);
		cell.setCellStyle(textStyle);
		cell.setCellValue(odometerDeparture);

		cell = row.createCell(10);
		cell.setCellStyle(textStyle);
		cell.setCellValue(odometerArrival);

		cell = row.createCell(11);
		cell.setCellStyle(textStyle);
		cell.setCellValue(note);

		cell = row.createCell(12);
		cell.setCellStyle(textStyle);
		cell.setCellValue(category);
	}

	@Override
	protected String mimeType() {
		return "application/vnd.ms-excel";
	}
}
