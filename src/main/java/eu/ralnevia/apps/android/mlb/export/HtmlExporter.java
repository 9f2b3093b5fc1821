/*
 * Builds an HTML page in memory as a DOM tree and writes it to the export stream as a bordered,
 * full-width table of trips. TripExporter.exportTrips drives the calls: startExport creates the
 * html, head, body, table and tbody skeleton, then writeHeader, one writeTripRow per trip,
 * writeTotalsRow and writeNote add to it, and finishExport serializes the whole tree in one step.
 * The fields are shared state that only startExport sets, so every other method depends on it
 * having run first. Nothing reaches the stream until finishExport.
 */
package eu.ralnevia.apps.android.mlb.export;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HtmlExporter extends TripExporter {

	/**
	 * The DOM tree every write method adds to; it is null until startExport runs, so calling any
	 * write method earlier fails.
	 */
	private Document document;

	/**
	 * Parent for the footer paragraphs that writeNote adds after the table.
	 */
	private Element body;

	/**
	 * Parent that writeHeader attaches its thead to and writeTotalsRow attaches its tfoot to.
	 */
	private Element table;

	/**
	 * Parent for the trip rows, so each writeTripRow call adds a row below the ones before it.
	 */
	private Element tbody;

	/**
	 * Kept from startExport and used only by finishExport; this class never closes it, because
	 * exportTrips closes it in its finally block.
	 */
	private OutputStream out;

	public HtmlExporter(Context context) {
		super(context);
	}

	@Override
	protected void finishExport() throws IOException {
		try {
			// An identity transformer with default output settings copies the DOM tree unchanged
			// to the stream, which makes it the serializer here.
			Source source = new DOMSource(document);
			Result result = new StreamResult(out);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(source, result);
		} catch (TransformerException e) {
			// The abstract finishExport may only throw IOException, so a transform failure is
			// rethrown as one, without the original exception attached.
			throw new IOException();
		}
	}

	@Override
	protected void startExport(OutputStream out) throws IOException {
		try {
			// Every export gets a new document, so the fields from an earlier export are replaced
			// rather than added to.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("html");
			document.appendChild(root);
			Element headRoot = document.createElement("head");
			root.appendChild(headRoot);
			// The title element gets no text, so the page has an empty title.
			Element title = document.createElement("title");
			headRoot.appendChild(title);
			body = document.createElement("body");
			// The inline style on body sets the font for everything inside it, including the table
			// and the footer notes.
			body.setAttribute("style", "font-family: sans-serif; font-size: 12px;");
			root.appendChild(body);
			table = document.createElement("table");
			// With border "1" and no CSS border rules, the table shows simple grid lines between
			// cells.
			table.setAttribute("border", "1");
			table.setAttribute("style", "width: 100%;");
			body.appendChild(table);
			// The tbody is created now, so trip rows have a place to go before any header or
			// footer exists.
			tbody = document.createElement("tbody");
			table.appendChild(tbody);
			// The stream is only kept here; writing to it is left to finishExport.
			this.out = out;
		} catch (ParserConfigurationException e) {
			throw new IOException();
		}
	}

	@Override
	protected void writeNote(String note) {
		// Each note becomes its own italic paragraph under body, after the table, so it shows
		// below the trip rows.
		Element p = document.createElement("p");
		p.setAttribute("style", "font-style: italic;");
		p.appendChild(document.createTextNode(note));
		body.appendChild(p);
	}

	@Override
	protected String fileExtension() {
		return ".html";
	}

	@Override
	protected void writeTotalsRow(String label, String reimbursement, String distance) {
		// Each call creates a new tfoot with one row; calling it twice would give the table two
		// footers.
		Element tfoot = document.createElement("tfoot");
		Element tr = document.createElement("tr");
		tr.setAttribute("style", "text-decoration: underline;");
		tfoot.appendChild(tr);
		table.appendChild(tfoot);

		// The row has 13 cells to match the 13 header columns, and only three cells hold text.
		Element tdA = document.createElement("td");
		tr.appendChild(tdA);

		// The label goes in column two, under the arrival-date heading, and is right-aligned so it
		// sits next to the distance total.
		Element tdB = document.createElement("td");
		tdB.setAttribute("style", "text-align: right;");
		tdB.appendChild(document.createTextNode(label));
		tr.appendChild(tdB);

		// Column three lines up with the driven-distance heading, so the distance total sits under
		// the per-trip distances.
		Element tdC = document.createElement("td");
		tdC.appendChild(document.createTextNode(distance));
		tr.appendChild(tdC);

		Element tdD = document.createElement("td");
		tr.appendChild(tdD);

		// Column five lines up with the reimbursement heading; the average-accuracy column between
		// them stays empty.
		Element tdE = document.createElement("td");
		tdE.appendChild(document.createTextNode(reimbursement));
		tr.appendChild(tdE);

		// Cells F to M are left empty so the footer row spans the full width of the 13-column
		// table.
		Element tdF = document.createElement("td");
		tr.appendChild(tdF);

		Element tdG = document.createElement("td");
		tr.appendChild(tdG);

		Element tdH = document.createElement("td");
		tr.appendChild(tdH);

		Element tdI = document.createElement("td");
		tr.appendChild(tdI);

		Element tdJ = document.createElement("td");
		tr.appendChild(tdJ);

		Element tdK = document.createElement("td");
		tr.appendChild(tdK);

		Element tdL = document.createElement("td");
		tr.appendChild(tdL);

		Element tdM = document.createElement("td");
		tr.appendChild(tdM);
	}

	@Override
	protected void writeTripRow(String departureDate, String arrivalDate,
	                            String driven, String averageAccuracy, String reimbursement,
	                            String departureAddress, String departurePosition,
	                            String destinationAddress, String destinationPosition,
	                            String odometerDeparture, String odometerArrival,
	                            String note, String category) {
		// Rows are added to tbody in the order of the calls, which is the order of the cursor in
		// exportTrips.
		Element tr = document.createElement("tr");
		tbody.appendChild(tr);
		Element tdA = document.createElement("td");
		// Every data cell is aligned to the top, because address cells can run over several lines
		// and would otherwise push short cells to the middle.
		tdA.setAttribute("style", "vertical-align: top;");
		tdA.appendChild(document.createTextNode(departureDate));
		tr.appendChild(tdA);
		Element tdB = document.createElement("td");
		tdB.setAttribute("style", "vertical-align: top;");
		tdB.appendChild(document.createTextNode(arrivalDate));
		tr.appendChild(tdB);
		Element tdC = document.createElement("td");
		tdC.setAttribute("style", "vertical-align: top;");
		tdC.appendChild(document.createTextNode(driven));
		tr.appendChild(tdC);
		Element tdD = document.createElement("td");
		tdD.setAttribute("style", "vertical-align: top;");
		tdD.appendChild(document.createTextNode(averageAccuracy));
		tr.appendChild(tdD);
		Element tdE = document.createElement("td");
		tdE.setAttribute("style", "vertical-align: top;");
		tdE.appendChild(document.createTextNode(reimbursement));
		tr.appendChild(tdE);

		Element tdF = document.createElement("td");
		tdF.setAttribute("style", "vertical-align: top;");
		// The address is split on the platform line separator, and the pieces are written as text
		// nodes separated by br elements, because a raw line break in a text node would show as a
		// space. For example, "Main St 1" and "Springfield" on two lines give two text nodes with
		// one br between them.
		String[] fLines = departureAddress.split(System.getProperty("line.separator"));
		for (String line : fLines) {
			tdF.appendChild(document.createTextNode(line));
			// A br follows each piece whose text differs from the final piece, so no break is
			// added after the last line.
			if (!fLines[fLines.length - 1].equals(line)) {
				tdF.appendChild(document.createElement("br"));
			}
		}
		tr.appendChild(tdF);

		Element tdG = document.createElement("td");
		tdG.setAttribute("style", "vertical-align: top;");
		tdG.appendChild(document.createTextNode(departurePosition));
		tr.appendChild(tdG);

		Element tdH = document.createElement("td");
		tdH.setAttribute("style", "vertical-align: top;");
		// The destination address gets the same treatment as the departure address in cell F.
		String[] hLines = destinationAddress.split(System.getProperty("line.separator"));
		for (String line : hLines) {
			tdH.appendChild(document.createTextNode(line));
			if (!hLines[hLines.length - 1].equals(line)) {
				tdH.appendChild(document.createElement("br"));
			}
		}
		tr.appendChild(tdH);

		Element tdI = document.createElement("td");
		tdI.setAttribute("style", "vertical-align: top;");
		tdI.appendChild(document.createTextNode(destinationPosition));
		tr.appendChild(tdI);

		Element tdJ = document.createElement("td");
		tdJ.setAttribute("style", "vertical-align: top;");
		tdJ.appendChild(document.createTextNode(odometerDeparture));
		tr.appendChild(tdJ);

		Element tdK = document.createElement("td");
		tdK.setAttribute("style", "vertical-align: top;");
		tdK.appendChild(document.createTextNode(odometerArrival));
		tr.appendChild(tdK);

		Element tdL = document.createElement("td");
		tdL.setAttribute("style", "vertical-align: top;");
		// The note is passed to createTextNode unchanged; exportTrips does not turn a null note
		// into an empty string, as it does for addresses.
		tdL.appendChild(document.createTextNode(note));
		tr.appendChild(tdL);

		Element tdM = document.createElement("td");
		tdM.setAttribute("style", "vertical-align: top;");
		tdM.appendChild(document.createTextNode(category));
		tr.appendChild(tdM);
	}

	@Override
	protected void writeHeader(String departureDate, String arrivalDate,
	                           String driven, String averageAccuracy, String reimbursement,
	                           String departureAddress, String departurePosition,
	                           String destinationAddress, String destinationPosition,
	                           String odometerDeparture, String odometerArrival,
	                           String note, String category) {
		// The header labels arrive already localized from exportTrips and go into 13 th cells, in
		// the same order as the parameters of writeTripRow.
		Element thead = document.createElement("thead");
		Element tr = document.createElement("tr");
		thead.appendChild(tr);
		table.appendChild(thead);

		Element thA = document.createElement("th");
		thA.appendChild(document.createTextNode(departureDate));
		tr.appendChild(thA);

		Element thB = document.createElement("th");
		thB.appendChild(document.createTextNode(arrivalDate));
		tr.appendChild(thB);

		Element thC = document.createElement("th");
		thC.appendChild(document.createTextNode(driven));
		tr.appendChild(thC);

		Element thD = document.createElement("th");
		thD.appendChild(document.createTextNode(averageAccuracy));
		tr.appendChild(thD);

		Element thE = document.createElement("th");
		thE.appendChild(document.createTextNode(reimbursement));
		tr.appendChild(thE);

		Element thF = document.createElement("th");
		thF.appendChild(document.createTextNode(departureAddress));
		tr.appendChild(thF);

		Element thG = document.createElement("th");
		thG.appendChild(document.createTextNode(departurePosition));
		tr.appendChild(thG);

		Element thH = document.createElement("th");
		thH.appendChild(document.createTextNode(destinationAddress));
		tr.appendChild(thH);

		Element thI = document.createElement("th");
		thI.appendChild(document.createTextNode(destinationPosition));
		tr.appendChild(thI);

		Element thJ = document.createElement("th");
		thJ.appendChild(document.createTextNode(odometerDeparture));
		tr.appendChild(thJ);

		Element thK = document.createElement("th");
		thK.appendChild(document.createTextNode(odometerArrival));
		tr.appendChild(thK);

		Element thL = document.createElement("th");
		thL.appendChild(document.createTextNode(note));
		tr.appendChild(thL);

		Element thM = document.createElement("th");
		thM.appendChild(document.createTextNode(category));
		tr.appendChild(thM);
	}

	@Override
	protected String mimeType() {
		return "text/html";
	}
}
