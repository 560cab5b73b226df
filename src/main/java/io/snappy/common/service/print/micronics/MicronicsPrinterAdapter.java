/*
 * Turns receipt-building calls into print data for Star printers and sends it to the configured
 * port. The constructor picks a mode from the configured model: raster models get a RasterAdapter,
 * which renders each line into a 576-pixel-wide bitmap and converts it to raster commands, and the
 * rest get a LineAdapter, which appends text commands to a StarIO command builder. A job starts
 * with print(): it creates a fresh delegate, lets the PrintDelegate call back into this adapter's
 * print methods, which forward to that delegate, then sends the collected job on a background
 * AsyncTask. Status and model-name queries run on their own tasks and report through callbacks.
 */
package io.snappy.common.service.print.micronics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import io.snappy.common.R;
import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.service.print.Communication;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.PrinterSetting;
import io.snappy.common.service.print.RasterDocument;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.service.print.StarBitmap;
import io.snappy.common.util.GenericCallback;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

/**
 * Every print method checks for a delegate, so the print methods only work once print() has set
 * one; called earlier they throw RuntimeException.
 */
public class MicronicsPrinterAdapter implements SnappyPrintAdapter {
	/**
	 * Divider drawn as a centered raster image in raster mode; getLineDivider also returns it
	 * while no LineAdapter is active.
	 */
	private static final String DOT_LINE = "-----------------------------------------------------------------------";
	/**
	 * Text divider for the narrow (paperSize 210) line-mode printer.
	 */
	private static final String IMPACT_DOT_LINE = "------------------------------------------";
	/**
	 * Text divider for line-mode printers on the full 576 paper width.
	 */
	private static final String LINE_DOT_LINE = "------------------------------------------------";
	/**
	 * Pixel width of every raster bitmap and the StarBitmap conversion width, and also the
	 * paperSize used for non-impact line mode.
	 */
	private static final int printableArea = 576;

	/**
	 * Null until print() runs; replaced with a new instance on every print() call, so each job
	 * starts with empty command data.
	 */
	private Delegate delegate;
	private PrinterConfiguration setting;
	private Context context;
	/**
	 * When the model lookup fails this stays false, so unknown models fall back to line mode.
	 */
	private boolean isRaster = false;
	/**
	 * Stays null for unknown models; LineAdapter then takes the emulation from PrinterSetting
	 * instead.
	 */
	private StarIoExt.Emulation emulation;
	/**
	 * Either 210 or 576; LineAdapter uses the value 210 to switch to impact-printer sizes, offsets
	 * and divider.
	 */
	private int paperSize;

	public MicronicsPrinterAdapter(Context context, PrinterConfiguration setting) {
		this.setting = setting;
		this.context = context;
		// A negative result means the configured model name is not known to ModelCapability.
		int model = ModelCapability.getModel(setting.printerModel);
		if (model >= 0) {
			// A model that cannot print a text receipt sample gets raster mode.
			isRaster = !ModelCapability.canPrintTextReceiptSample(model);
			emulation = ModelCapability.getEmulation(model);
		}
		// model 6 is the impact printer with the narrower paper size
		if (model == 6) {
			paperSize = 210;
		} else {
			paperSize = printableArea;
		}
	}

	/**
	 * The short overload never inverts: it passes invert as false.
	 */
	@Override
	public void printLines(int textLineHeight, SnappyPrintAdapter.TEXT_SIZE txtSize, boolean bold,
			SnappyPrintAdapter.ALIGNMENT align, String text) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printLines(textLineHeight, txtSize, bold, align, text, false);
	}

	@Override
	public void printLines(int textLineHeight, SnappyPrintAdapter.TEXT_SIZE txtSize, boolean bold,
			SnappyPrintAdapter.ALIGNMENT align, String text, boolean invert) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printLines(textLineHeight, txtSize, bold, align, text, invert);
	}

	@Override
	public void printInColumn(PrintColumn... params) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printInColumn(params);
	}

	@Override
	public void printQRCode(String text) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printQRCode(text);
	}

	/**
	 * Writes the port settings, then each style (large, largest, inverted, bold, bold inverted
	 * large) once in English and once in Chinese. The line heights 13, 18 and 24 pair with NORMAL,
	 * LARGE and LARGEST: raster mode draws text at twice the line height and ignores the size enum
	 * and invert, while line mode uses only the enum. It calls the delegate directly, so it only
	 * works while a job from print() is being built.
	 */
	@Override
	public void printTestPage() {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		String textString = "Model Name : " + setting.printerModel + "\n";
		textString += "Port : " + setting.printerPort + "\n";
		textString += "Mac Address : " + setting.printerMAC + "\n";
		delegate.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, textString,
				false);
		delegate.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
				"Large Text", false);
		delegate.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "大字体", false);
		delegate.printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
				"Largest Text", false);
		delegate.printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "最大的字体",
				false);
		delegate.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
				"Inverted Text", true);
		delegate.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, "红色字体",
				true);
		delegate.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "Bold Text",
				false);
		delegate.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "加粗字体",
				false);
		delegate.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.LEFT,
				"Bold Inverted Large Text", true);
		delegate.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.LEFT, "加粗红色大字体",
				true);
	}

	/**
	 * The order matters: the delegate must exist before appendData calls back into this adapter,
	 * and sendOutPrintJob must run last because it closes the document and hands the data to a
	 * background task.
	 */
	@Override
	public void print(Context context, PrintDelegate printDel, PrintCallback callback) {
		this.delegate = isRaster ? new RasterAdapter() : new LineAdapter(paperSize, emulation);
		printDel.appendData(context, this);
		this.delegate.sendOutPrintJob(callback);
	}

	@Override
	public void printLineDivider() {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printLineDivider();
	}

	@Override
	public boolean isBluetoothDependent() {
		// Lets callers know whether this printer needs a Bluetooth connection.
		return setting.printerPortType == PrinterConfiguration.PORT_TYPE.BLUETOOTH;
	}

	@Override
	public String getName() {
		return setting.printerModel;
	}

	@Override
	public String getDescription() {
		// A null port or MAC becomes an empty string, so the result is always "port MAC" with one
		// space, even when both are missing.
		String result = setting.printerPort == null ? "" : setting.printerPort;
		result += " ";
		result += setting.printerMAC != null ? setting.printerMAC : "";
		return result;
	}

	@Override
	public String getLineDivider() {
		// Depends on the active delegate, so before the first print() this returns DOT_LINE even
		// for line-mode printers.
		if (delegate instanceof LineAdapter)
			return paperSize == 210 ? IMPACT_DOT_LINE : LINE_DOT_LINE;
		return DOT_LINE;
	}

	@Override
	public void pageEnd() {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.pageEnd();
	}

	@Override
	public void printItemQuantity(int quantity, String text) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printItemQuantity(quantity, text);
	}

	@Override
	public void printItemQuantity(int quantity, String text, String prefix) {
		if (delegate == null)
			throw new RuntimeException("Print Delegate not initialized");
		delegate.printItemQuantity(quantity, text, prefix);
	}

	@Override
	public void getPrinterStatus(Context context, PrintCallback callback) {
		// Runs asynchronously; the callback fires from the status check, not before this method
		// returns.
		new PrintStatusAsyncTask(setting.printerPort, context, callback).execute();
	}

	@Override
	public void getPrinterModelName(Context context, GenericCallback<String, String> callback) {
		new PrintModelNameAsyncTask(setting.printerPort, context, callback).execute();
	}

	/**
	 * Reports at most one outcome per status reply: the first matching condition in the chain
	 * below wins.
	 */
	private static class PrintStatusAsyncTask extends AsyncTask<Integer, Void, Void> {
		String portName;
		Context context;
		PrintCallback callback;

		PrintStatusAsyncTask(String portName, Context _context, PrintCallback _callback)
		{
			this.portName = portName;
			this.context = _context;
			this.callback = _callback;
		}

		@Override
		protected Void doInBackground(Integer... params)
		{
			// The 10000 is the timeout value handed to Communication; the result arrives in
			// onStatus.
			Communication.retrieveStatus(this, portName, "", 10000, context, new Communication.StatusCallback() {
				@Override
				public void onStatus(StarPrinterStatus status)
				{
					// A missing status or a zero-length raw reply is treated as no connection,
					// checked before offline, cover, paper and mechanical faults in that order.
					// Example: with the cover open and paper near empty, only the cover-open
					// message is sent.
					if (status == null || status.rawLength == 0) {
						callback.onError(context.getString(R.string.print_not_connected));
					} else if (status.offline) {
						callback.onError(context.getString(R.string.print_offline));
					} else if (status.coverOpen) {
						callback.onError(context.getString(R.string.print_cover_open));
					} else if (status.receiptPaperEmpty) {
						callback.onError(context.getString(R.string.print_paper_empty));
					} else if (status.receiptPaperNearEmptyInner || status.receiptPaperNearEmptyOuter) {
						callback.onError(context.getString(R.string.print_paper_near_empty));
					} else if (status.blackMarkError
							|| status.cutterError
							|| status.headThermistorError
							|| status.headUpError
							|| status.mechError
							|| status.overTemp
							|| status.pageModeCmdError
							|| status.presenterPaperJamError
							|| status.voltageError) {
						callback.onError(context.getString(R.string.print_mechanical_error));
					} else {
						callback.onSuccess();
					}
				}
			});
			return null;
		}
	}

	/**
	 * Reads the model name from the printer firmware and reports it through a string callback.
	 */
	private static class PrintModelNameAsyncTask extends AsyncTask<Integer, Void, Void> {
		String portName;
		Context context;
		GenericCallback<String, String> callback;

		PrintModelNameAsyncTask(String portName, Context _context, GenericCallback<String, String> _callback)
		{
			this.portName = portName;
			this.context = _context;
			this.callback = _callback;
		}

		@Override
		protected Void doInBackground(Integer... params)
		{
			Communication.getFirmwareInformation(this, portName, "", 10000, context,
					new Communication.FirmwareInformationCallback() {
				@Override
				public void onFirmwareInformation(Map<String, String> firmwareInformation)
				{
					// If the map has no "ModelName" entry, onSuccess receives null.
					if (firmwareInformation != null) {
						callback.onSuccess(firmwareInformation.get("ModelName"));
					} else {
						callback.onError("Unable to get firmware");
					}
				}
			});
			return null;
		}
	}

	/**
	 * One column of a raster row; position is its left edge in pixels within the 576-pixel row.
	 */
	private static class Col {
		String printText;
		Layout.Alignment alignment;
		int position;
		int textSize;
		boolean bold;

		public Col(String text, Layout.Alignment alignment, int position, int textSize, boolean bold) {
			this.printText = text;
			this.alignment = alignment;
			this.position = position;
			this.textSize = textSize;
			this.bold = bold;
		}
	}

	/**
	 * Holds the columns of one raster row and the single paint that all of them are drawn with.
	 */
	private static class RasterRow {
		int size;
		TextPaint textpaint;
		Bitmap bitmap;
		Canvas canvas;

		List<Col> cols = new ArrayList<>();

		/**
		 * bold is a Typeface style constant such as Typeface.BOLD, not a boolean.
		 */
		RasterRow(int size, int bold) {
			this.size = size;

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setAntiAlias(true);

			Typeface typeface;
			// If the serif family cannot be created, the default family with the same style is
			// used.
			try {
				typeface = Typeface.create(Typeface.SERIF, bold);
			} catch (Exception e) {
				typeface = Typeface.create(Typeface.DEFAULT, bold);
			}
			paint.setTypeface(typeface);

			// Text is drawn at twice the requested size in pixels, so a size of 13 gives 26-pixel
			// text.
			paint.setTextSize(size * 2);
			paint.setLinearText(true);

			this.textpaint = new TextPaint(paint);
			this.textpaint.setLinearText(true);
		}

		/**
		 * Returns this row so calls can be chained.
		 */
		private RasterRow addCol(String text, Layout.Alignment alignment, int position, int textSize, boolean bold) {
			cols.add(new Col(text, alignment, position, textSize, bold));
			return this;
		}

		/**
		 * Renders all columns side by side into one bitmap as tall as the tallest column, then
		 * converts it to raster bytes. Columns should be added in ascending position order,
		 * because each column's width is the gap up to the next column's position.
		 */
		private byte[] createRasterCommand() {
			List<StaticLayout> rowlayout = new ArrayList<StaticLayout>();

			// Lay out columns from right to left; each column ends where the next one starts
			int fullHeight = 0;
			int width = printableArea;
			for (int i = cols.size() - 1; i >= 0; i--) {
				Col col = cols.get(i);
				// Example from printItemQuantity, with columns at 0 and 60: the last column gets
				// width 576 - 60 = 516, then width becomes 60, so the first column gets 60 - 0 =
				// 60.
				StaticLayout layout = new StaticLayout(col.printText, textpaint, width - col.position, col.alignment, 1.0f, 0, false);
				// A column at position 0 leaves the width unchanged; only a later column can start
				// at 0 anyway.
				if (col.position > 0)
					width = col.position;
				int height = layout.getHeight();
				fullHeight = Math.max(fullHeight, height);
				// Inserting at the front keeps rowlayout in the same index order as cols while
				// walking backwards.
				rowlayout.add(0, layout);
			}

			// The row bitmap always spans the full printable width; narrower columns leave white
			// space.
			bitmap = Bitmap.createBitmap(printableArea, fullHeight, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// Each layout is drawn shifted right by its column's position; save and restore keep
			// the translation from adding up across columns.
			for (int i = cols.size() - 1; i >= 0; i--) {
				Col col = cols.get(i);
				StaticLayout layout = rowlayout.get(i);
				canvas.save();
				canvas.translate(col.position, 0);
				layout.draw(canvas);
				canvas.restore();
			}

			// The StarBitmap conversion uses the same 576 width as the bitmap.
			StarBitmap starbitmap = new StarBitmap(bitmap, false, printableArea);
			return starbitmap.getImageRasterDataForPrinting_Standard(true);
		}
	}

	/**
	 * Joins the command chunks in order into one array: the first loop sums the lengths, the
	 * second copies each chunk right after the previous one. Example: chunks of 3 and 5 bytes give
	 * 8 bytes, with the second chunk starting at index 3. An empty list gives an empty array.
	 */
	private static byte[] convertFromListByteArrayToByteArray(List<byte[]> commands) {
		int byteLength = 0;

		for (int i = 0; i < commands.size(); i++) {
			byteLength += commands.get(i).length;
		}

		byte[] sendByteArray = new byte[byteLength];
		int index = 0;

		for (int i = 0; i < commands.size(); i++) {
			System.arraycopy(commands.get(i), 0, sendByteArray, index, commands.get(i).length);
			index += commands.get(i).length;
		}
		return sendByteArray;
	}

	/**
	 * Renders one block of text, wrapped to the printable width, into raster bytes; size is
	 * doubled into pixel text size as in RasterRow.
	 */
	private static byte[] createRasterCommand(String text, int size, int fontBold, Layout.Alignment alignment) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);

		Typeface typeface;
		try {
			typeface = Typeface.create(Typeface.SERIF, fontBold);
		} catch (Exception e) {
			typeface = Typeface.create(Typeface.DEFAULT, fontBold);
		}
		paint.setTypeface(typeface);

		paint.setTextSize(size * 2);
		paint.setLinearText(true);

		TextPaint textpaint = new TextPaint(paint);
		textpaint.setLinearText(true);

		// Long text wraps onto more lines, and the bitmap grows taller to match.
		StaticLayout layout = new StaticLayout(text, textpaint, printableArea, alignment, 1.0f, 0, false);

		int width = layout.getWidth();
		int height = layout.getHeight();

		// The layout width is the 576 passed in, so the bitmap is full width and only its height
		// depends on the text.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		canvas.translate(0, 0);

		layout.draw(canvas);

		StarBitmap starbitmap = new StarBitmap(bitmap, false, printableArea);
		return starbitmap.getImageRasterDataForPrinting_Standard(true);
	}

	/**
	 * Draws a QR code half the printable width wide, centered on a full-width white band.
	 */
	private static byte[] createRasterQRCode(String text) {
		// 576 / 2 gives a 288-pixel square code.
		int width = printableArea / 2;
		Bitmap bm = QRCode.from(text).withSize(width, width).bitmap();
		int height = width;

		Bitmap bitmap = Bitmap.createBitmap(printableArea, height, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// The target rect runs from (576 - 288) / 2 = 144 to 576 - 144 = 432, which centers the
		// code horizontally.
		canvas.drawBitmap(bm, null, new Rect((printableArea - width) / 2, 0, printableArea - ((printableArea - width) / 2),
				height), null);

		StarBitmap starbitmap = new StarBitmap(bitmap, false, printableArea);
		return starbitmap.getImageRasterDataForPrinting_Standard(true);
	}

	private static RasterRow createRasterRow(int size, int bold) {
		return new RasterRow(size, bold);
	}

	/**
	 * Collects raster command chunks in call order, then sends them as one joined byte array. The
	 * list starts with the begin-document data and ends with the trailing feed and end-document
	 * data added in sendOutPrintJob.
	 */
	private class RasterAdapter implements Delegate {
		private List<byte[]> commandList = new ArrayList<byte[]>();
		RasterDocument rasterDoc;

		RasterAdapter() {
			// Both page-end modes are feed and full cut, at medium speed with the standard top
			// margin.
			rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut,
					RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
			commandList.add(rasterDoc.BeginDocumentCommandData());
		}

		@Override
		public void printLines(int textLineHeight, SnappyPrintAdapter.TEXT_SIZE txtSize, boolean bold,
					SnappyPrintAdapter.ALIGNMENT align, String text, boolean invert) {
			// Only textLineHeight sets the drawn size; txtSize and invert have no effect in raster
			// mode.
			commandList.add(createRasterCommand(text, textLineHeight, bold ? Typeface.BOLD : Typeface.NORMAL,
					convertAlignment(align)));
		}

		@Override
		public void printItemQuantity(int quantity, String text) {
			// The row paint is bold, so the quantity and the text are both drawn bold.
			RasterRow row = createRasterRow(13, Typeface.BOLD);
			// The quantity fills the first 60 pixels and the item text starts at x = 60, using the
			// remaining 516 pixels.
			row.addCol(Integer.toString(quantity), convertAlignment(SnappyPrintAdapter.ALIGNMENT.LEFT), 0, 13, true)
					.addCol(text, convertAlignment(SnappyPrintAdapter.ALIGNMENT.LEFT), 60, 13, false);
			commandList.add(row.createRasterCommand());
		}

		@Override
		public void printItemQuantity(int quantity, String text, String prefix) {
			RasterRow row = createRasterRow(13, Typeface.BOLD);
			// The prefix is joined directly to the number, so a prefix of "x" and quantity 2 print
			// as "x2".
			row.addCol(prefix + quantity, convertAlignment(SnappyPrintAdapter.ALIGNMENT.LEFT), 0, 13, true)
					.addCol(text, convertAlignment(SnappyPrintAdapter.ALIGNMENT.LEFT), 60, 13, false);
			commandList.add(row.createRasterCommand());
		}

		/**
		 * LEFT and any value not listed fall back to ALIGN_NORMAL; RIGHT becomes ALIGN_OPPOSITE.
		 */
		private Layout.Alignment convertAlignment(SnappyPrintAdapter.ALIGNMENT alignment) {
			Layout.Alignment alg = Layout.Alignment.ALIGN_NORMAL;
			switch (alignment) {
			case RIGHT:
				alg = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			case CENTER:
				alg = Layout.Alignment.ALIGN_CENTER;
				break;
			}
			return alg;
		}

		@Override
		public void printInColumn(PrintColumn... params) {
			if (params.length == 0)
				return;
			// A single column is printed as an ordinary line, so its offset is not used.
			if (params.length == 1) {
				printLines(params[0].textSize, params[0].altTextSize, params[0].bold, params[0].alignment, params[0].s,
						false);
			} else {
				// The whole row uses the first column's text size and bold setting; the other
				// columns only add their text, alignment and offset.
				RasterRow row = createRasterRow(params[0].textSize, params[0].bold ? Typeface.BOLD : Typeface.NORMAL);
				for (PrintColumn param : params) {
					row.addCol(param.s, convertAlignment(param.alignment), param.offset, param.textSize, param.bold);
				}
				commandList.add(row.createRasterCommand());
			}
		}

		@Override
		public void printQRCode(String text) {
			commandList.add(createRasterQRCode(text));
		}

		@Override
		public void printLineDivider() {
			// The divider is centered text at line height 13.
			commandList.add(createRasterCommand(DOT_LINE, 13, Typeface.NORMAL, Layout.Alignment.ALIGN_CENTER));
		}

		@Override
		public void pageEnd() {
			// Starts a new raster page; with the settings from the constructor that page break
			// feeds and cuts.
			commandList.add(rasterDoc.PageBreakCommandData());
		}

		@Override
		public void sendOutPrintJob(PrintCallback callback) {
			// Three blank lines of raster text are added before the document end as trailing feed.
			commandList.add(createRasterCommand("\n\n\n", 13, Typeface.NORMAL, Layout.Alignment.ALIGN_NORMAL));
			commandList.add(rasterDoc.EndDocumentCommandData());
			// Send data
			new PrintRasterAsyncTask(commandList, setting.printerPort, context, callback).execute();
		}
		
	}

	/**
	 * Builds a text command stream with the StarIO command builder; each method switches
	 * alignment, emphasis, invert and size multipliers on for its text and resets them afterwards
	 * so settings do not carry over into the next line.
	 */
	private class LineAdapter implements Delegate {
		ICommandBuilder builder;

		Charset encoding;
		int paperSize;

		LineAdapter(int paperSize, StarIoExt.Emulation emulation) {
			// Uses the model's emulation when known, otherwise the one stored in PrinterSetting.
			builder = StarIoExt.createCommandBuilder(emulation != null ? emulation : PrinterSetting.getEmulation(context));
			builder.beginDocument();
			// All text is sent as UTF-8 bytes, so the code page is set to match once at the start.
			builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
			builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
			encoding = Charset.forName("UTF-8");
			this.paperSize = paperSize;
		}

		private boolean isImpactPrinter() {
			return (paperSize == 210);
		}

		@Override
		public void printLines(int textLineHeight, SnappyPrintAdapter.TEXT_SIZE txtSize, boolean bold,
					SnappyPrintAdapter.ALIGNMENT align, String text, boolean invert) {
			// LEFT and any value not listed map to left alignment.
			switch (align) {
			case LEFT:
			default:
				builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
				break;
			case RIGHT:
				builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
				break;
			case CENTER:
				builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
				break;
			}
			if (bold) {
				builder.appendEmphasis(true);
			}

			// textLineHeight is not used here; the size comes from the enum as a width and height
			// multiplier: NORMAL gives 1, LARGE gives 2, and LARGEST gives 3, or 2 on the impact
			// printer.
			int textSize = 1;
			if (txtSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST) {
				textSize = isImpactPrinter() ? 2 : 3;
			} else if (txtSize == SnappyPrintAdapter.TEXT_SIZE.LARGE) {
				textSize = 2;
			}
			if (invert)
				builder.appendInvert(true);
			// Text and size multipliers are appended together, so the size only applies to this
			// text.
			builder.appendMultiple(text.getBytes(encoding), textSize, textSize);
			if (invert)
				builder.appendInvert(false);
			if (bold) {
				builder.appendEmphasis(false);
			}
			builder.appendLineFeed();
		}

		/**
		 * Prints one column at an absolute position with the column's size and style; max is a
		 * character limit where 0 means no limit.
		 */
		private void printColumn(PrintColumn data, int offset, int max) {
			String tmpString = data.s;
			// The limit counts characters, not bytes, so multi-byte UTF-8 text can take more bytes
			// than max.
			byte[] colBytes = (max > 0 && tmpString.length() > max) ? tmpString.substring(0, max).getBytes(encoding) : tmpString.getBytes(encoding);
			// The column's red flag is rendered as inverted text.
			if (data.red)
				builder.appendInvert(true);
			if (data.bold) {
				builder.appendEmphasis(true);
			}
			int textSize = 1;
			if (data.altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST) {
				textSize = isImpactPrinter() ? 2 : 3;
			} else if (data.altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGE) {
				textSize = 2;
			}
			// The size multiplier is set before the text and reset to 1 after it, so later columns
			// start at normal size.
			builder.appendMultiple(textSize, textSize);
			builder.appendAbsolutePosition(colBytes, offset);
			builder.appendMultiple(1, 1);
			if (data.red)
				builder.appendInvert(false);
			if (data.bold) {
				builder.appendEmphasis(false);
			}
		}

		/**
		 * Supports one, two or three columns. With two or three, the first column is cut to a
		 * character limit on the wide printer and the rest goes on an extra line; the last column
		 * is right-aligned by estimating its width from its byte count.
		 */
		@Override
		public void printInColumn(PrintColumn... params) {
			int maxPrintQuantityForCol0 = 0;
			String remainderForCol0 = null;
			// Left alignment is set first, so absolute positions count from the left margin.
			builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
			if (params.length == 0)
				return;
			else if (params.length == 1) {
				printLines(params[0].textSize, params[0].altTextSize, params[0].bold, params[0].alignment, params[0].s,
						params[0].red);
			} else if (params.length == 2) {
				// On the impact printer the limit stays 0: the first column is not cut and no
				// remainder line is printed.
				if (paperSize == 210) {
					maxPrintQuantityForCol0 = 0;
				} else {
					// Character limits for the first of two columns on the wide paper: 38 at
					// normal size, 25 large, 19 largest.
					if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.NORMAL)
						maxPrintQuantityForCol0 = 38;
					else if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGE)
						maxPrintQuantityForCol0 = 25;
					else if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST)
						maxPrintQuantityForCol0 = 19;

					// Example: a 45-character normal-size name prints its first 38 characters
					// here, and the last 7 go to the extra line below.
					if (params[0].s.length() > maxPrintQuantityForCol0) {
						remainderForCol0 = params[0].s.substring(maxPrintQuantityForCol0);
					}
				}
				printColumn(params[0], 0, maxPrintQuantityForCol0);
				byte[] col1Bytes = params[1].s.getBytes(encoding);
				int offset = 0;
				// The second column ends near the right edge: its start is that edge minus 10 per
				// byte, or 20 per byte for LARGE and LARGEST. Example: "12.50" at normal size on
				// the wide paper starts at 546 - 5 * 10 = 496; on the impact printer at 420 - 50 =
				// 370.
				if (paperSize == 210) {
					offset = 420
							- (params[1].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGE
									|| params[1].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST ? col1Bytes.length * 20
									: col1Bytes.length * 10);
				} else {
					offset = 546
									- (params[1].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGE
									|| params[1].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST ? col1Bytes.length * 20
									: col1Bytes.length * 10);
				}
				printColumn(params[1], offset, 0);
				builder.appendLineFeed();
			} else if (params.length == 3) {
				// With three columns the first column gets shorter limits (32, 24 or 16
				// characters), the middle column sits at a fixed position, and the last is
				// right-aligned.
				if (paperSize == 210) {
					maxPrintQuantityForCol0 = 0;
				} else {
					if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.NORMAL)
						maxPrintQuantityForCol0 = 32;
					else if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGE)
						maxPrintQuantityForCol0 = 24;
					else if (params[0].altTextSize == SnappyPrintAdapter.TEXT_SIZE.LARGEST)
						maxPrintQuantityForCol0 = 16;

					if (params[0].s.length() > maxPrintQuantityForCol0) {
						remainderForCol0 = params[0].s.substring(maxPrintQuantityForCol0);
					}
				}
				printColumn(params[0], 0, maxPrintQuantityForCol0);
				byte[] col2Bytes = params[2].s.getBytes(encoding);

				int offset = 0, offset1 = 0;
				if (paperSize == 210) {
					// Impact printer: middle column at 360, last column ending at 420.
					offset = 360;
					offset1 = 420 - (col2Bytes.length * 10);
				} else {
					offset = 420;
					// Wide paper: middle column at 420, last column right-aligned to 550. Example:
					// "9.00" has 4 bytes and starts at 550 - 40 = 510. Unlike the two-column case,
					// this estimate uses 10 per byte whatever the size.
					offset1 = 550 - (col2Bytes.length * 10);
				}
				printColumn(params[1], offset, 0);
				printColumn(params[2], offset1, 0);
				builder.appendLineFeed();
			}
			// Print the part of the first column that did not fit on its own line
			if (remainderForCol0 != null && !remainderForCol0.isEmpty()) {
				// The overflow is indented by two spaces and printed with the first column's size
				// and style on its own line.
				String newString = "  " + remainderForCol0;
				printLines(params[0].textSize, params[0].altTextSize, params[0].bold, params[0].alignment, newString,
						params[0].red);
			}
		}

		@Override
		public void printQRCode(String text) {
			// getBytes() here uses the platform default charset, unlike the UTF-8 encoding used
			// for text. It asks for a centered model 2 QR code with error-correction level Q and
			// cell size 8.
			builder.appendQrCodeWithAlignment(text.getBytes(), ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.Q, 8,
					ICommandBuilder.AlignmentPosition.Center);
			builder.appendLineFeed();
		}

		@Override
		public void printLineDivider() {
			// The divider is chosen by paper width so that it fits on one line.
			if (paperSize == 210)
				builder.appendLineFeed(IMPACT_DOT_LINE.getBytes(encoding));
			else
				builder.appendLineFeed(LINE_DOT_LINE.getBytes(encoding));
		}

		@Override
		public void pageEnd() {
			// Six blank lines feed the last printed text past the cutter before the full cut.
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendLineFeed();
			builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCut);
		}

		@Override
		public void printItemQuantity(int quantity, String text) {
			builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
			builder.appendEmphasis(true);
			// One space after a quantity of 10 or more and two otherwise, so 1- and 2-digit
			// quantities line up: "3 X  Fries" and "12 X Fries" both start the text at character
			// 5.
			String prefixSpaceForSmallQanity = quantity >= 10 ? " " : "  ";
			// The "N X" part is bold; emphasis is turned off before the item text.
			builder.appendMultiple((quantity + " X").getBytes(encoding), 1, 1);
			builder.appendEmphasis(false);
			builder.appendMultiple((prefixSpaceForSmallQanity + text).getBytes(encoding), 1, 1);
			builder.appendLineFeed();
		}

		@Override
		public void printItemQuantity(int quantity, String text, String prefix) {
			builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
			builder.appendEmphasis(true);
			String prefixSpaceForSmallQanity = quantity >= 10 ? " " : "  ";
			// The prefix goes before the quantity inside the bold part; the padding still depends
			// only on the quantity, so the text lines up only when prefixes have the same length.
			builder.appendMultiple((prefix + quantity + " X").getBytes(encoding), 1, 1);
			builder.appendEmphasis(false);
			builder.appendMultiple((prefixSpaceForSmallQanity + text).getBytes(encoding), 1, 1);
			builder.appendLineFeed();
		}

		@Override
		public void sendOutPrintJob(PrintCallback callback) {
			// The job ends with a feed and partial cut, then the document is closed before the
			// builder's commands are read in the background task.
			builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
			builder.endDocument();
			new PrintLineAsyncTask(builder, setting.printerPort, context, callback).execute();
		}		
	}

	/**
	 * Sends the collected raster chunks as one byte array and maps the send result to the
	 * callback; a null callback is skipped.
	 */
	private static class PrintRasterAsyncTask extends AsyncTask<Integer, Void, Void> {
		List<byte[]> data;
		String portName;
		Context context;
		PrintCallback callback;

		PrintRasterAsyncTask(List<byte[]> data, String portName, Context context, PrintCallback callback)
		{
			this.data = data;
			this.portName = portName;
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Integer... params)
		{
			Communication.sendCommands(this, convertFromListByteArrayToByteArray(data), portName, "", 10000, context,
					new Communication.SendCallback() {
						@Override
						public void onStatus(boolean result, Communication.Result communicateResult, String exceptionMessage)
						{
							if (communicateResult == Communication.Result.Success) {
								if (callback != null) {
									callback.onSuccess();
								}
							} else if (callback != null) {
								// On failure the message is the result name directly followed by
								// the exception message, if there is one.
								callback.onError(communicateResult.toString() + (exceptionMessage == null ? "" : exceptionMessage));
							}
						}
					});
			return null;
		}
	}

	/**
	 * Sends the finished command builder's bytes; getCommands is only called here, after
	 * endDocument has been appended.
	 */
	private static class PrintLineAsyncTask extends AsyncTask<Integer, Void, Void> {
		ICommandBuilder data;
		String portName;
		Context context;
		PrintCallback callback;

		PrintLineAsyncTask(ICommandBuilder data, String portName, Context context, PrintCallback callback)
		{
			this.data = data;
			this.portName = portName;
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Integer... params)
		{
			// Same result handling as the raster task: success calls onSuccess, anything else
			// reports the result name plus any exception message.
			Communication.sendCommands(this, data.getCommands(), portName, "", 10000, context,
					new Communication.SendCallback() {
						@Override
						public void onStatus(boolean result, Communication.Result communicateResult, String exceptionMessage)
						{
							if (communicateResult == Communication.Result.Success) {
								if (callback != null) {
									callback.onSuccess();
								}
							} else if (callback != null) {
								callback.onError(communicateResult.toString() + (exceptionMessage == null ? "" : exceptionMessage));
							}
						}
					});
			return null;
		}
	}

	/**
	 * Shared by the raster and line implementations; print() creates one per job, and
	 * sendOutPrintJob is expected to be its last call.
	 */
	private interface Delegate {
		void printLines(int textLineHeight, SnappyPrintAdapter.TEXT_SIZE txtSize, boolean bold,
					SnappyPrintAdapter.ALIGNMENT align, String text, boolean invert);

		void printInColumn(PrintColumn... params);

		void printQRCode(String text);

		void printLineDivider();

		void printItemQuantity(int quantity, String text);

		void printItemQuantity(int quantity, String text, String prefix);

		void pageEnd();

		void sendOutPrintJob(PrintCallback callback);
	}

	/**
	 * Fixed type tag for this adapter, whatever the configured model.
	 */
	@Override
	public String getType() {
		return "MICRONICS";
	}
}
