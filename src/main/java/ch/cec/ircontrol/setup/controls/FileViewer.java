/*
 * Opens a dialog that shows the whole text of one file in a scrolling view. setFile must be called
 * before the dialog builds its content, because fillContent creates the text view and then loads
 * the file into it straight away.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.FileReader;

public class FileViewer extends DialogView {

    private TextView contentView2;
    private File file;

    public FileViewer(Activity activity, int top, int left, int width, int height) {
        super(activity, top, left, width, height);

    }

    /**
     * Reads the file into a char buffer sized from its byte length and shows it. Any error is
     * logged by file name only and leaves the view empty.
     */
    private void loadFile(File f) {

        try {
            FileReader in2 = new FileReader(f);
            char[] buf = new char[(int) f.length()];

            in2.read(buf);
            contentView2.setText(new String(buf));
            contentView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
            in2.close();

        } catch (Exception e) {
            Log.logError("Error while viewing file " + f.getName(), LogCategory.FILESYSTEM);
        }

    }

    @Override
    public void fillContent(RelativeLayout container, Object data) {


        // The black background shows through the 2 px margins around the scroll view as a frame.
        setBackgroundColor(Color.BLACK);

        ScrollView scrollView = new ScrollView(container.getContext());

        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        scrollParams.setMargins(
                DisplayScaler.scaleValue(2),
                DisplayScaler.scaleValue(2),
                DisplayScaler.scaleValue(2),
                DisplayScaler.scaleValue(2));

        scrollView.setLayoutParams(scrollParams);

        container.addView(scrollView);

        contentView2 = new TextView(scrollView.getContext());
        contentView2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        contentView2.setSingleLine(false);
        contentView2.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentView2.setLayoutParams(param2);

        scrollView.addView(contentView2);

        // Uses the file from setFile; with none set, the load fails and only the error is logged.
        loadFile(file);

    }

    public void setFile(File file) {
        this.file = file;
    }
}
