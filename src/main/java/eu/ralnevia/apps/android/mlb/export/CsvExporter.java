/*
 * Writes trips as comma-separated text, one line per header, trip or totals row, through a small
 * BufferedWriter subclass that adds separators and quoting. startExport wraps the stream and must
 * run before any write call, since every writer method goes through output; finishExport closes
 * it, flushing the buffered text. Header, trip and totals rows all fill the same thirteen columns
 * in one order, so values line up under their headings.
 */
package eu.ralnevia.apps.android.mlb.export;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to export trips to a CSV format.
 */
public class CsvExporter extends TripExporter {

	private CsvWriter output;

	public CsvExporter(Context context) {
		super(context);
	}

	@Override
	protected void finishExport() throws IOException {
		output.close();
	}

	@Override
	protected void startExport(OutputStream out) {
		// OutputStreamWriter without a charset encodes with the platform's default charset.
		this.output = new CsvWriter(new OutputStreamWriter(out));
	}

	@Override
	protected void writeNote(String note) throws IOException {
		// Puts the note in the first column and twelve empty fields after it, matching the
		// thirteen columns of the other rows.
		output.writeField(note);
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
		output.writeField("");
	}

	@Override
	protected void writeTripRow(String departureDate, String arrivalDate, String driven,
			String averageAccuracy, String reimbursement, String departureAddress,
			String departurePosition, String destinationAddress, String destinationPosition,
			String odometerDeparture, String odometerArrival, String note,
			String category) throws IOException {
		// Same order as writeHeader, so each value lands under its heading; newLine also resets
		// the separator state for the next row.
		output.writeField(departureDate);
		output.writeField(arrivalDate);
		output.writeField(driven);
		output.writeField(averageAccuracy);
		output.writeField(reimbursement);
		output.writeField(departureAddress);
		output.writeField(departurePosition);
		output.writeField(destinationAddress);
		output.writeField(destinationPosition);
		output.writeField(odometerDeparture);
		output.writeField(odometerArrival);
		output.writeField(note);
		output.writeField(category);
		output.newLine();
	}

	@Override
	protected void writeTotalsRow(String label, String reimbursement, String distance)
			throws IOException {
		// Same columns as a trip row: the label, the distance under driven, the reimbursement
		// under its headline, the rest empty.
		output.writeField("");
		output.writeField(label);
		output.writeField(distance);
		output.writeField("");
		output.writeField(reimbursement);
		// Eight empty fields after the first five bring the row to the same thirteen columns.
		for (int i = 0; i < 8; i++) {
			output.writeField("");
		}
		output.newLine();
	}

	@Override
	protected String fileExtension() {
		return ".csv";
	}

	@Override
	protected void writeHeader(String departureDate, String arrivalDate, String driven,
			String averageAccuracy, String reimbursement, String departureAddress,
			String departurePosition, String destinationAddress, String destinationPosition,
			String odometerDeparture, String odometerArrival, String note,
			String category) throws IOException {
		// Headings go through writeField too, so a heading containing a comma or quote is quoted
		// the same way as data.
		output.writeField(departureDate);
		output.writeField(arrivalDate);
		output.writeField(driven);
		output.writeField(averageAccuracy);
		output.writeField(reimbursement);
		output.writeField(departureAddress);
		output.writeField(departurePosition);
		output.writeField(destinationAddress);
		output.writeField(destinationPosition);
		output.writeField(odometerDeparture);
		output.writeField(odometerArrival);
		output.writeField(note);
		output.writeField(category);
		output.newLine();
	}

	@Override
	protected String mimeType() {
		return "text/plain";
	}

	/**
	 * Quotes a field only when needed: one holding a double quote is wrapped in quotes with each
	 * quote doubled, so ab"c becomes "ab""c"; one holding a comma, CR or LF is wrapped unchanged,
	 * so a,b becomes "a,b"; anything else is written as is.
	 */
	private static class CsvWriter extends BufferedWriter {
		private static final Pattern quotePattern = Pattern.compile("(\")"); //$NON-NLS-1$
		private static final Pattern specialCharsPattern = Pattern.compile("[,\r\n]"); //$NON-NLS-1$
		/**
		 * Reused for every quoted field and emptied with setLength(0) first;
		 * Matcher.appendReplacement fills a StringBuffer.
		 */
		private final StringBuffer buffer = new StringBuffer();
		/**
		 * True at the start of each line, so the first field gets no leading comma.
		 */
		private boolean firstField = true;

		public CsvWriter(Writer out) {
			super(out);
		}

		public void writeField(String field) throws IOException {
			if (firstField) {
				firstField = false;
			} else {
				write(','); // field separator
			}

			// The separator is already written, so a null or empty field still holds its column as
			// an empty slot between commas.
			if (TextUtils.isEmpty(field)) {
				return;
			}

			// Checked before the other special characters because wrapping in quotes also covers
			// any comma or line break in the same field.
			Matcher matcher = quotePattern.matcher(field);
			if (matcher.find()) {
				write('"');
				buffer.setLength(0);
				do {
					// every double-quote inside the field is doubled
					matcher.appendReplacement(buffer, "\"\"");
				} while (matcher.find());
				// Copies the text after the last quote, which appendReplacement alone leaves out.
				matcher.appendTail(buffer);
				field = buffer.toString();
				write(field);
				write('"');
				return;
			}

			matcher = specialCharsPattern.matcher(field);
			if (matcher.find()) {
				write('"');
				write(field);
				write('"');
				return;
			}

			// nothing special about this chunk of CSV; avoid overhead
			append(field);
		}

		@Override
		public void newLine() throws IOException {
			// Resets before the line break so the next row starts without a comma;
			// BufferedWriter.newLine writes the platform line separator.
			firstField = true;
			super.newLine();
		}
	}
}
