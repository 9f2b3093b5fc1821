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

	private OutputStream output;

	private HSSFWorkbook workbook;

	private HSSFSheet sheet;

	/**
	 * Index of the last row used. The header sits in row 0, so the first pre-incremented trip row
	 * is row 1.
	 */
	private int rowIndex;

	private HSSFCellStyle boldStyle;

	private HSSFCellStyle textStyle;

	private HSSFCellStyle dateStyle;

	public ExcelExporter(Context context) {
		super(context, true);
	}

	@Override
	protected void finishExport() throws IOException {
		// The stream stored by startExport is used only here.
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
		// 20 * 256 = 5120 units for a column about twenty characters wide; the wide columns use 40
		// * 256 = 10240.
		columnWidth = 20 * charWidth;
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		sheet.setColumnWidth(col++, columnWidth);
		// Column 5 is the first wide column; columns 7 and 11 get the same width.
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

		// Thirteen widths are set, columns 0 to 12, one for each header cell.
		textStyle = workbook.createCellStyle();
		Font textFont = workbook.createFont();
		textFont.setBold(true);
		textStyle.setFont(textFont);

		boldStyle = workbook.createCellStyle();
		boldStyle.setWrapText(true);

		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-MM-dd HH:mm"));

	}

	@Override
	protected String fileExtension() {
		return ".xls";
	}

	@Override
	protected void writeNote(String csvNote) {
		++rowIndex; // leave an empty row before the note
		++rowIndex;

		Row row = sheet.createRow(rowIndex);
		Cell cell = row.createCell(0);
		cell.setCellValue(csvNote);
	}

	@Override
	protected void writeSumRow(String csvTotalTripsField, double totalDistance, double totalTrips) {
		// A single step, so the totals row directly follows the last trip row with no gap.
		++rowIndex;

		// Fonts and styles are created anew on every call rather than reused from startExport.
		Font boldFont = workbook.createFont();
		boldFont.setUnderline(Font.U_SINGLE);
		HSSFCellStyle totalsStyle = workbook.createCellStyle();
		totalsStyle.setFont(boldFont);
		HSSFCellStyle totalsAlignRight = workbook.createCellStyle();
		totalsAlignRight.setFont(boldFont);
		totalsAlignRight.setAlignment(HorizontalAlignment.RIGHT);

		Row row = sheet.createRow(rowIndex);

		Cell cell;
		/* total trips */
		cell = row.createCell(1);

		cell.setCellValue(csvTotalTripsField);
		cell.setCellStyle(totalsAlignRight);

		cell = row.createCell(2);
		cell.setCellValue(totalTrips);
		cell.setCellStyle(totalsStyle);

		/* total distance */
		cell = row.createCell(4);
		cell.setCellValue(totalDistance);
		cell.setCellStyle(totalsStyle);
	}

	@Override
	protected void writeDetailedTripRow(Date startDate, Date endDate, double csvDistance,
			double csvAverageSpeed, double csvTripCost, String csvPurpose, String csvStartAddress,
			String csvDestinationAddress, String csvAverageAccuracy, Double csvStartLatitude,
			Double csvStartLongitude, String csvDestinationLatitude, String csvDestinationLongitude) {
		// Each detail row takes the next index; the index only grows, so no row is written twice.
		++rowIndex;

		Row row = sheet.createRow(rowIndex);
		row.setHeightInPoints((float) 38);

		Cell cell;
		cell = row.createCell(0);
		cell.setCellValue(startDate);
		cell.setCellStyle(dateStyle);

		cell = row.createCell(1);
		cell.setCellValue(endDate);
		cell.setCellStyle(dateStyle);

		cell = row.createCell(2);
		cell.setCellValue(csvDistance);

		cell = row.createCell(3);
		cell.setCellValue(csvAverageSpeed);

		cell = row.createCell(4);
		cell.setCellValue(csvTripCost);

		cell = row.createCell(5);
		cell.setCellStyle(boldStyle);
		cell.setCellValue(csvPurpose);

		cell = row.createCell(6);
		cell.setCellValue(csvStartAddress);

		cell = row.createCell(7);
		cell.setCellStyle(boldStyle);
		cell.setCellValue(csvDestinationAddress);

		cell = row.createCell(8);
		cell.setCellValue(csvAverageAccuracy);

		cell = row.createCell(9);
		// A null coordinate skips the set call, so nothing is put into that cell here.
		if (csvStartLatitude != null)
			cell.setCellValue(csvStartLatitude.doubleValue());

		cell = row.createCell(10);
		if (csvStartLongitude != null)
			cell.setCellValue(csvStartLongitude.doubleValue());

		cell = row.createCell(11);
		if (csvDestinationLatitude != null)
			cell.setCellValue(csvDestinationLatitude);

		cell = row.createCell(12);
		cell.setCellValue(csvDestinationLongitude);
	}

	@Override
	protected void writeHeader(String csvStartDate, String csvEndDate, String csvDistance,
			String csvPurpose, String csvStartAddress, String csvDestinationAddress,
			String csvAverageAccuracy, String csvStartLatitude, String csvStartLongitude,
			String csvDestinationLatitude, String csvDestinationLongitude, String csvOdometerStart,
			String csvOdometerEnd) {
		// the header always goes into the first row
		Row row = sheet.createRow(0);

		Cell cell;

		cell = row.createCell(0);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvStartDate);

		cell = row.createCell(1);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvEndDate);

		cell = row.createCell(2);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvDistance);

		cell = row.createCell(3);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvPurpose);

		cell = row.createCell(4);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvStartAddress);

		cell = row.createCell(5);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvDestinationAddress);

		cell = row.createCell(6);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvAverageAccuracy);

		cell = row.createCell(7);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvStartLatitude);

		cell = row.createCell(8);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvStartLongitude);

		cell = row.createCell(9);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvDestinationLatitude);

		cell = row.createCell(10);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvDestinationLongitude);

		cell = row.createCell(11);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvOdometerStart);

		cell = row.createCell(12);
		cell.setCellStyle(textStyle);
		cell.setCellValue(csvOdometerEnd);
	}

	@Override
	protected String mimeType() {
		return "application/vnd.ms-excel";
	}
}
