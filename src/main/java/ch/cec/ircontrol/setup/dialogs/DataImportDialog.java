/*
 * Turns infrared code lines that the user pastes or loads from a file into IrCode objects. The
 * text goes into a multi-line field, and its watcher enables OK only while the field holds text.
 * On confirm, parseInput walks the text line by line, keeps the quoted name and code pairs and
 * passes them to onCodesParsed. hasData then lets the dialog close. The Request data button opens
 * a ControlTowerDialog for the same device instead.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.irdb.ControlTower;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that allows the user to enter some infrared codes from an external source
 * (probably Global Cache ControlTower)
 *
 */
public class DataImportDialog extends DialogView {

    private EditText dataInput;
    /**
     * Used only to open a ControlTowerDialog for the same device.
     */
    private Device2 settings;
    /**
     * Becomes true after a confirm that parsed at least one code, or after onDelete; canClose
     * returns it.
     */
    private boolean hasData = false;
    private ControlTower database;

    /**
     * Create dialog object
     *
     * @param activity   current activity
     * @param settings   device
     * @param standardX  x-coordinate of the dialog
     * @param standardY  y-coordinate of the dialog
     */
    public DataImportDialog(Activity activity, Device2 settings, int standardX, int standardY) {
        super(activity, standardX, standardY, DisplayScaler.scaleValue(710), DisplayScaler.scaleValue(680));
        this.settings = settings;
        database = ControlTower.getInstance();
    }

    /**
     * Collects every matching line and calls onCodesParsed once with all of them, in input order,
     * returning true. If no line matches, nothing is reported and false is returned.
     */
    private boolean parseInput() {
        List<IrCode> irCodes = new ArrayList<IrCode>();
        String data = dataInput.getText().toString();
        while (data.length() > 0) {
            // process line by line
            int pos = data.indexOf("\r\n", 0);
            // A CRLF break is searched first; a bare LF is used only when the remaining text holds
            // no CRLF.
            if (pos == -1) {
                pos = data.indexOf("\n", 0);
            }
            if (pos == -1) {
                // no further line break: the rest is no complete line
                break;
            }
            // The break is left at the start of the remaining data by the previous step and is
            // skipped here as 2 characters for "\r\n" or 1 for "\n". For example, "a\r\nb\r\n"
            // leaves "\r\nb\r\n", and this step turns it into "b\r\n".
            if (pos == 0) {
                data = data.substring(data.startsWith("\r\n") ? 2 : 1);
                continue;
            }
            String line = data.substring(0, pos);
            data = data.substring(pos);
            // A line counts when it starts and ends with a double quote and splitting on commas
            // gives 2 or 3 fields. For example, "Power","abc" gives name Power and code abc. A
            // third field is ignored, and a code that contains a comma gives more fields, so its
            // line is skipped.
            if (line.startsWith("\"") && line.endsWith("\"")) {
                String[] parts = line.split(",");
                if (parts.length == 2 || parts.length == 3) {
                    String name = parts[0];
                    String code = parts[1];
                    // Both the name and code fields must be quoted on their own; their outer
                    // quotes are then removed.
                    if (name.startsWith("\"") && name.endsWith("\"") && code.startsWith("\"") && code.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                        code = code.substring(1, code.length() - 1);
                        IrCode irCode = new IrCode(name, code);
                        irCodes.add(irCode);
                    }
                }
            }
        }
        if (irCodes.size() > 0) {
            onCodesParsed(irCodes.toArray(new IrCode[irCodes.size()]));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfirm() {
        // super.onConfirm runs first; hasData is set only when parsing found a code, so input with
        // no valid line leaves canClose false.
        super.onConfirm();
        if (parseInput()) {
            hasData = true;
        }
    }

    @Override
    public void fillContent(RelativeLayout layout, Object context) {
        super.setTitle("Control Tower");

        ImageView logoView = new ImageView(layout.getContext());
        logoView.setImageResource(R.drawable.globalcache_logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(66), DisplayScaler.scaleValue(66));
        imageParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(13), 0, 0);
        logoView.setLayoutParams(imageParams);
        layout.addView(logoView);

        TextView infoView1 = new TextView(layout.getContext());
        infoView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(32));
        infoView1.setTextColor(Color.BLACK);
        infoView1.setText("Global Caché");
        RelativeLayout.LayoutParams textParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams1.setMargins(DisplayScaler.scaleValue(83), DisplayScaler.scaleValue(10), 0, 0);
        infoView1.setLayoutParams(textParams1);
        layout.addView(infoView1);

        TextView infoView2 = new TextView(layout.getContext());
        infoView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        infoView2.setTextColor(Color.BLACK);
        infoView2.setText("Control Tower Infrared Database");
        RelativeLayout.LayoutParams textParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams2.setMargins(DisplayScaler.scaleValue(83), DisplayScaler.scaleValue(50), 0, 0);
        infoView2.setLayoutParams(textParams2);
        layout.addView(infoView2);

        TextView infoView3 = new TextView(layout.getContext());
        infoView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
        infoView3.setTextColor(Color.BLACK);
        infoView3.setText("Data import (paste data from EMail)");
        RelativeLayout.LayoutParams textParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams3.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(106), 0, 0);
        infoView3.setLayoutParams(textParams3);
        layout.addView(infoView3);

        dataInput = new android.support.v7.widget.AppCompatEditText(layout.getContext());
        dataInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        dataInput.setCursorVisible(true);
        dataInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
        dataInput.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(400));
        inputParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(140), DisplayScaler.scaleValue(10), 0);
        dataInput.setLayoutParams(inputParams);
        layout.addView(dataInput);
        // Multi-line mode is set after the input type; with top gravity and the scrolling movement
        // method, long pasted text scrolls inside the 400-unit box.
        dataInput.setSingleLine(false);
        dataInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        dataInput.setVerticalScrollBarEnabled(true);
        dataInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        dataInput.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        dataInput.setGravity(Gravity.TOP);
        dataInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // OK follows the field content: it is enabled with any text and disabled again
                // when the field is emptied.
                if (dataInput.getText().length() > 0) {
                    getOkButton().setEnabled(true);
                } else {
                    getOkButton().setEnabled(false);
                }
            }
        });

        ShiftButton loadButton = new ShiftButton(layout.getContext());
        loadButton.setBackgroundResource(R.drawable.setupbutton);
        loadButton.setShiftedText("Load file", 16);
        RelativeLayout.LayoutParams buttonParams1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        buttonParams1.setMargins(DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(0), 0);
        loadButton.setLayoutParams(buttonParams1);
        loadButton.setPadding(DisplayScaler.scaleValue(13), 0, DisplayScaler.scaleValue(13), 0);
        layout.addView(loadButton);
        loadButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                Activity activity = IRControlApplication.getCurrentActivity();
                // The browser opens at the external storage root; its onConfirm replaces the
                // field's text with the file content, which fires the watcher and enables OK.
                final FileBrowser browser = new FileBrowser(activity, 500, 110) {
                    @Override
                    public void onConfirm() {
                        File file = this.getSelectedFile();
                        try {
                            FileInputStream inputStream = new FileInputStream(file);
                            // The file is read in 1024-byte chunks decoded with the platform
                            // default charset; reading stops after the first read that does not
                            // fill the whole buffer, or at end of stream.
                            StringBuffer data = new StringBuffer();
                            byte[] buffer = new byte[1024];
                            int len;
                            do {
                                len = inputStream.read(buffer);
                                if (len > 0) {
                                    data.append(new String(buffer, 0, len));
                                }
                            } while (len >= buffer.length);
                            dataInput.setText(data);
                        } catch (Exception ex) {
                            // On any read error the failure is logged with the file name, and the
                            // field keeps its previous text.
                            Log.logErrorWithCause("Error while reading " + file, LogCategory.FILESYSTEM, ex);
                        }
                    }
                };
                browser.showAsDialog(Environment.getExternalStorageDirectory());
                browser.setTitle("Select File with Control Tower Data");
                browser.listDirectory(Environment.getExternalStorageDirectory());
            }
        });

        ShiftButton requestButton = new ShiftButton(layout.getContext());
        requestButton.setBackgroundResource(R.drawable.setupbutton);
        requestButton.setShiftedText("Request data", 16);
        RelativeLayout.LayoutParams buttonParams2 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        buttonParams2.setMargins(DisplayScaler.scaleValue(580), DisplayScaler.scaleValue(550), DisplayScaler.scaleValue(10), 0);
        requestButton.setLayoutParams(buttonParams2);
        requestButton.setPadding(DisplayScaler.scaleValue(13), 0, DisplayScaler.scaleValue(13), 0);
        layout.addView(requestButton);
        requestButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                Activity activity = IRControlApplication.getCurrentActivity();
                // Opens the model picker for the same device. Codes it fetches reach that dialog's
                // own onCodesParsed, not this one's; when direct delivery is off, it tells the
                // user the codes come by mail, and they can then be pasted here.
                new ControlTowerDialog(activity, settings, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(50)).showDialog();
            }
        });
    }

    /**
     * Callback that is triggered when the device configuration was parsed successfully
     *
     * @param codes parsed infrared codes
     */
    public void onCodesParsed(IrCode[] codes) {

    }

    @Override
    public void onDelete() {
        // hasData is set after super.onDelete, so canClose reports true from then on.
        super.onDelete();
        hasData = true;
    }

    /**
     * Closing is allowed only after a confirm that found codes, or after onDelete.
     */
    @Override
    public boolean canClose() {
        return hasData;
    }
}
