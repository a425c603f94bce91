/*
 * Shows one stored log entry in a read-only dialog. The constructor keeps the entry index, and
 * show builds a DialogView whose fillContent lays out non-editable fields with FormBuilder. It
 * then reads the entry's raw bytes from LogWriter.readEntries and decodes the timestamp, level,
 * category, entry type byte and message text. For exception entries, the bytes after the message's
 * first CR LF are deserialized; if they hold a Throwable, its cause chain is printed into the
 * stacktrace field.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LogEntryDialog {

	/**
	 * Index passed unchanged to LogWriter.readEntries when the dialog fills its content.
	 */
	private int entryIndex;
	
	public LogEntryDialog(int entryIndex) {
		this.entryIndex = entryIndex;
	}
	
	public void show(Activity activity) {
		DialogView dialog = new DialogView(activity, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(95),
				DisplayScaler.scaleValue(710), DisplayScaler.scaleValue(660)) {
			
			@Override
			public void fillContent(RelativeLayout area, Object data) {
				FormBuilder form = new FormBuilder(area, 3);
				form.setTopOffset(DisplayScaler.scaleValue(13));
				form.setColumnWidths(new int[] {DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(520), DisplayScaler.scaleValue(50)});
				form.addLabel("Date / Time");
				EditText dateField = form.addEditText(FieldType.noteditable);
				form.newRow();
				form.addLabel("Log Level");
				EditText levelField = form.addEditText(FieldType.noteditable);
				form.newRow();
				form.addLabel("Log Category");
				EditText categoryField = form.addEditText(FieldType.noteditable);
				form.newRow();
				form.addLabel("Message");
				EditText msgField = form.addEditText(FieldType.noteditable);
				msgField.setSingleLine(false);
				msgField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				msgField.setLines(6);
				msgField.setVerticalScrollBarEnabled(true);
				msgField.setMovementMethod(ScrollingMovementMethod.getInstance());
				msgField.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
				msgField.getLayoutParams().height = DisplayScaler.scaleValue(160);
				msgField.setGravity(Gravity.TOP);
				// Pushes the next row down by an extra 100 scaled units because the message field
				// is 160 units tall, far taller than one form row.
				form.setTopOffset(form.getTopOffset()+DisplayScaler.scaleValue(100));
				form.newRow();
				form.addLabel("Stacktrace");
				form.newRow();
				// Widens the first column, which the stacktrace field fills, to 680 and shrinks
				// the other two to 10, so that field spans almost the whole dialog.
				form.setColumnWidths(new int[] {DisplayScaler.scaleValue(680), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10)});
				EditText stackField = form.addEditText(FieldType.noteditable);
				stackField.setSingleLine(false);
				stackField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				stackField.setLines(10);
				stackField.setVerticalScrollBarEnabled(true);
				stackField.setMovementMethod(ScrollingMovementMethod.getInstance());
				stackField.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
				stackField.getLayoutParams().height = DisplayScaler.scaleValue(220);
				stackField.setGravity(Gravity.TOP);
				byte[] bytes = LogWriter.readEntries(entryIndex);
				// Layout decoded below: bytes 0 to 7 hold the timestamp, 8 to 11 the level and 12
				// to 15 the category (big-endian ints, ByteBuffer's default order), byte 16 the
				// entry type, and byte 17 onwards the message. Entries of 18 bytes or fewer leave
				// every field empty.
				if (bytes.length > 18) {
					ByteBuffer bb = ByteBuffer.allocate(8).put(bytes, 0, 8);
					bb.flip();
					bb.getLong(); // timestamp, formatted below via readTimestamp
					// Only 4 bytes go into the 8-byte buffer; flip sets the limit to those 4, so
					// getInt reads exactly them.
					bb = ByteBuffer.allocate(8).put(bytes, 8, 4);
					bb.flip();
					int level = bb.getInt();
					bb = ByteBuffer.allocate(8).put(bytes, 12, 4);
					bb.flip();
					int cat = bb.getInt();
					byte entryType = bytes[16];
					int msgLen = -1;
					// For exception entries the message ends at the first CR LF, and msgLen holds
					// the index of the CR, not a length. Example: CR at 40 and LF at 41 give
					// msgLen 40, message bytes 17 to 39, and serialized data from byte 42.
					if (LogWriter.ENTRY_TYPE_EXCEPTION == entryType) {
						for (int i=17; i<bytes.length; i++) {
							if (bytes[i] == '\n' && bytes[i-1] == '\r') {
								msgLen = i-1;
								break;
							}
						}
					}
					String msg = "";
					// Without a CR LF, or for any other entry type, the whole rest of the array is
					// the message.
					if (msgLen == -1) {
						msg = new String(bytes, 17, bytes.length-17);
					} else {
						msg = new String(bytes, 17, msgLen-17);
					}
					SimpleDateFormat timeFormat = new SimpleDateFormat(LogWriter.TIME_PATTERN);
					// Date in the locale's short format, a dash, then the time in
					// LogWriter.TIME_PATTERN.
					String formattedTime= DateFormat.getDateInstance(DateFormat.SHORT).format(LogWriter.readTimestamp(bytes))
							+ "-" + timeFormat.format(LogWriter.readTimestamp(bytes));
					// fill entries
					dateField.setText(formattedTime);
					String lvl = "";
					// Levels are 1-based, so level 1 maps to LEVEL_NAMES[0]; a level above the
					// table's length shows an empty string.
					if (level <= LogWriter.LEVEL_NAMES.length)
						lvl = LogWriter.LEVEL_NAMES[level-1];
					levelField.setText(lvl);
					categoryField.setText(LogCategory.fromCode(cat).getLabel());
					msgField.setText(msg);
					if (LogWriter.ENTRY_TYPE_EXCEPTION == entryType && msgLen != -1) { /// try to interpret serialized part
						try {
							// Starts two bytes past the CR, just after the LF, and reads to the
							// end of the array.
							ByteArrayInputStream bais = new ByteArrayInputStream(bytes, msgLen+2, bytes.length-msgLen-2);
							ObjectInputStream ois = new ObjectInputStream(bais);
							Object obj = ois.readObject();
							if (obj instanceof Throwable) {
								Throwable t = (Throwable)obj;
								String st = "";
								// Appends each throwable's toString and stack trace, then moves to
								// its cause until none is left; the check below stops a throwable
								// that is its own cause from repeating forever.
								while(t != null) {
									st += t.toString() + "\r\n" +
											StringUtils.stackTraceToString(t.getStackTrace()) + "\r\n";
									if (t.getCause() != null && t.getCause().equals(t)) { // do not run in loop!!!!!!!
										break;
									}
									t = t.getCause();
								}
								stackField.setText(st);
							}
						} catch (Exception e2) {
							
						}
					}
				}
			}
		};
		dialog.showDialog();
		// Hidden once the dialog is showing, because the dialog only displays data and there is
		// nothing to confirm.
		dialog.getOkButton().setVisibility(View.INVISIBLE);
		dialog.setTitle("Log Entry Detail");
	}
}
