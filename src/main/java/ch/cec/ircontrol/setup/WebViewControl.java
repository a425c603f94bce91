/*
 * Edits a web view widget on the setup screen. The class has two parts: a grey placeholder on the
 * layout, and a form holding a URL, an HTML file stored as Base64 text, and a list of script
 * handlers. onOpen creates a new widget with default bounds, and bind(DisplayScaler, ...) attaches
 * an existing one. bind(FormBuilder) must build the form before populate fills it from the widget.
 * Form edits live in htmlContent, urlField and itemList, and this class writes them to the widget
 * only in onConfirm. Typing a URL disables the file browser, and picking a file disables the URL
 * field.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.controls.WebViewHandlerForm;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.WebViewWidget.HandlerType;
import ch.cec.ircontrol.widget.WebViewWidget.WebViewHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;

public class WebViewControl extends BaseControl {


    /**
     * Heading shown on the placeholder. Each addTitleView call creates and adds a new one.
     */
    private TextView titleLabel;
    /**
     * Working list of handlers shown in the form. populate fills it, the add, edit and delete
     * buttons change it, and onConfirm copies it into the widget.
     */
    private SelectableArrayAdapter<WebViewHandler> itemList;
    /**
     * Base64 text of the chosen HTML file, or the value read back from the widget. It is null
     * after a failed encode.
     */
    private String htmlContent;
    private TextView urlField;
    /**
     * Read-only field showing the character length of htmlContent.
     */
    private TextView sizeLabel;
    private ImageButton browseButton;

    public WebViewControl(Context context, DisplayScaler displayScaler, ProgressTask init) {
        super(context, displayScaler, init);
    }

    @Override
    public AbstractWidget onOpen() {
        WebViewWidget widget = new WebViewWidget();
        setWidget(widget);
        initDefaults();
        return widget;
    }

    /**
     * Reads the whole file into a buffer sized by file.length() and returns it Base64-encoded.
     * DEFAULT flags insert line breaks. Any exception is logged and the method returns null.
     */
    private String encodeFileToBase64(File file) {
        try {
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream f = new FileInputStream(file);
            // An empty stream makes read return -1, which is clamped to 0 so the loop starts at
            // offset 0.
            int firstCount = Math.max(f.read(buffer), 0);
            // One read may fill only part of the buffer. If the first read gives 4096 of 10000
            // bytes, the loop asks for the remaining 5904 from offset 4096 until the buffer is
            // full.
            for (int start = firstCount; start < buffer.length; ) {
                int count = f.read(buffer, start, buffer.length - start);
                // If the stream ends early, the loop stops and the unread tail of the buffer stays
                // zero.
                if (count < 0) break;
                start += count;
            }
            f.close();
            String encodedString = Base64.encodeToString(buffer, Base64.DEFAULT);
            return encodedString;
        } catch (Exception e) {
            Log.logErrorWithCause("Error while converting file " + file.getName() + " to Base64", LogCategory.CORE, e);
        }
        return null;
    }


    @Override
    public void bind(FormBuilder builder) {
        super.bind(builder);
        // This control's fields are added only when the builder's label width is 0. Otherwise only
        // the base form from super.bind is built, and the fields used by populate and onConfirm
        // stay unset.
        if (builder.getLabelWidth() != 0)
            return;
        builder.addLabel("URL");
        urlField = builder.addEditText(FormBuilder.FieldType.text);
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Browsing is allowed only while the URL is empty. Typing one character disables
                // it, and clearing the field enables it again.
                if(urlField.getText().length()==0){
                    browseButton.setEnabled(true);
                } else {
                    browseButton.setEnabled(false);
                }
            }
        });
        builder.newRow();
        builder.addLabel("HTML File");
        sizeLabel = builder.addEditText(FormBuilder.FieldType.noteditable);
        browseButton = builder.addImageButton();
        browseButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                FileBrowser browser = new FileBrowser(activity, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(70)) {

                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        //Load file and encode
                        File selected = getSelectedFile();
                        // A failed read leaves htmlContent null, so the size label is blanked. The
                        // URL field stays disabled either way.
                        htmlContent = encodeFileToBase64(selected);
                        updateSizeLabel();
                        urlField.setEnabled(false);
                    }
                };
                // The dialog is shown first, then titled and pointed at the external storage root.
                browser.showAsDialog(Environment.getExternalStorageDirectory());
                browser.setTitle("Select HTML File");
                browser.listDirectory(Environment.getExternalStorageDirectory());

            }
        });


        // Each row has two single-line, ellipsized columns: the handler's script call on the left
        // and its target on the right.
        itemList = new SelectableArrayAdapter<WebViewHandler>(builder.getContainer().getContext(),
                R.layout.listitem) {

            @Override
            public View createView(int position, ViewGroup parent) {

                RelativeLayout layout = new RelativeLayout(parent.getContext());

                // Fixed row height of 46 scaled pixels.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(46));
                layout.setLayoutParams(layoutParams);
                WebViewHandler timer = getItem(position);
                TextView text = new TextView(layout.getContext());
                text.setText(timer.toScriptCall());
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                text.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // A right margin of 280 keeps the left text clear of the second column, which
                // starts 283 from the left edge.
                params.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(280), 0);

                text.setLayoutParams(params);
                text.setLines(1);
                text.setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(text);

                text = new TextView(layout.getContext());
                // Call handlers show the first action's name and its editor labels 0 and 1; a
                // call handler with no actions leaves this column empty. Other types show the
                // dynamic property.
                if(HandlerType.call.equals(timer.getType())){
                    if(timer.getActions().length>0){
                        // The editor is created twice here, once for each label index.
                        text.setText(timer.getActions()[0].getDisplayName() + ": " + timer.getActions()[0].createEditor().getLabel(0)+" / "+timer.getActions()[0].createEditor().getLabel(1));
                    }
                } else {
                    text.setText(timer.getDynamicProperty());
                }

                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                text.setTextColor(Color.BLACK);
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Starts just right of the first column's reserved space, with a 6-pixel right
                // edge.
                params.setMargins(DisplayScaler.scaleValue(283), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);

                text.setLayoutParams(params);
                text.setLines(1);
                text.setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(text);




                return layout;
            }
        };

        // Edit and Delete act on the selected row, so they are enabled only while an item is
        // selected.
        final SelectionPanel selection = new SelectionPanel("WebView Handler") {

            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }


        };
        // Places the list 13 in from the left and 55 below the builder's top offset, filling the
        // remaining width and height.
        selection.buildWithMargins(builder.getContainer(), DisplayScaler.scaleValue(13),
                builder.getTopOffset() + DisplayScaler.scaleValue(55), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) selection.getContainer().getLayoutParams();
        // Leaves 90 scaled pixels free below the list.
        panelParams.bottomMargin = DisplayScaler.scaleValue(90);
        selection.setItemAdapter(itemList);
        selection.getAddButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();


                // Passing null to showEditor opens the form for a new handler. When the form
                // closes, its handler is appended to the working list.
                WebViewHandlerForm form = new WebViewHandlerForm() {
                    @Override
                    public void onClosed() {
                        super.onClosed();
                        WebViewHandler handler = getHandler();
                        itemList.add(handler);
                        // Invalidation makes the list rebuild its rows, including the new one.
                        itemList.notifyDataSetInvalidated();
                    }
                };
                form.setDeviceStore(getDeviceStore());
                form.showEditor(activity, null);

            }
        });
        selection.getEditButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();


                // The form edits a duplicate, so the listed handler changes only when onClosed
                // copies the result back. The same object stays in the list, which keeps its
                // position.
                final WebViewHandler timer = itemList.getItem(selection.getSelectedPosition());
                WebViewHandlerForm form = new WebViewHandlerForm() {
                    @Override
                    public void onClosed() {
                        super.onClosed();
                        getHandler().copyTo(timer);
                        itemList.notifyDataSetInvalidated();
                    }
                };
                form.setDeviceStore(getDeviceStore());
                form.showEditor(activity, timer.duplicate());
            }
        });
        selection.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();

                final WebViewHandler timer = itemList.getItem(selection.getSelectedPosition());
                // A confirmation box 600 by 145 at offset 400, 265. YesNoDialog closes it after
                // onYes runs.
                YesNoDialog dialog = new YesNoDialog(activity, DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(145),
                        DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265)) {
                    @Override
                    public void fillContent(RelativeLayout layout, Object args) {
                        // super.fillContent adds the Yes and No buttons. The message text is added
                        // after them.
                        super.fillContent(layout, args);

                        TextView text = new TextView(layout.getContext());
                        text.setText("Delete WebView Handler \n" + timer.toScriptCall());
                        text.setMaxLines(2);
                        text.setTextColor(Color.BLACK);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);

                        text.setLayoutParams(params);
                        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        layout.addView(text);
                    }

                    @Override
                    public void onYes() {
                        // Removes the handler only from the working list. The widget loses it on
                        // the next onConfirm.
                        itemList.remove(timer);
                        itemList.notifyDataSetChanged();
                        super.onYes();
                    }

                    @Override
                    public void close() {
                        super.close();
                    }
                };
                dialog.showDialog();
                dialog.setTitle("Delete WebView Handler");
            }
        });
    }

    /**
     * Blank when there is no content. Otherwise shows the length of the Base64 text, line breaks
     * included. A 300-byte file gives 400 encoded characters plus breaks, so the label exceeds the
     * file size.
     */
    private void updateSizeLabel(){
        if(StringUtils.isEmpty(htmlContent))
            sizeLabel.setText("");
        else
            sizeLabel.setText(Integer.toString(htmlContent.length()) + " Bytes");
    }

    @Override
    public int getEnableState() {

        return xFlag | yFlag | rightFlag | bottomFlag | widthFlags | heightFlags | hAlignFlag | vAlignFlag | visibleFlag;
    }

    @Override
    public void init(DisplayScaler displayScaler, ProgressTask init) {

        getWidget().setNoPadding(true);
        if (isCopyOnDrag()) {
            //init with default parameters
            getWidget().setBounds(0, 0, dp(150), dp(100));
        }
        getWidget().attachPlaceholder(displayScaler, init, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        addTitleView();
    }

    @Override
    public void bind(DisplayScaler displayScaler, ProgressTask init, AbstractWidget widget) {
        super.bind(displayScaler, init, widget);
        setWidget(widget);
        getWidget().attachPlaceholder(displayScaler, init, this);
        addTitleView();
        applyLayout(widget);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    /**
     * Each call adds another title view. It is called from onOpen, init and bind.
     */
    private void addTitleView() {
        //Title

        titleLabel = new TextView(getContext());
        titleLabel.setText("Web View");
        titleLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(dp(10), dp(10), 0, 0);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        titleLabel.setLayoutParams(params);
        addView(titleLabel);
    }

    @Override
    public void populate() {
        super.populate();
        WebViewHandler[] handlers = getWidget().getHandlers();
        Arrays.sort(handlers, new Comparator<WebViewHandler>() {

            @Override
            public int compare(WebViewHandler lhs, WebViewHandler rhs) {
                return lhs.toScriptCall().compareTo(rhs.toScriptCall());
            }
        });
        // addAll appends rather than replaces, so itemList should be empty when populate runs.
        // Calling it twice would list every handler twice.
        itemList.addAll(handlers);
        itemList.notifyDataSetChanged();

        // Reloading the stored content means an unchanged file survives onConfirm.
        htmlContent=getWidget().getHtmlFile();
        updateSizeLabel();
        // Setting the text fires the watcher, so a stored non-empty URL disables the browse
        // button.
        urlField.setText(getWidget().getUrl());
    }

    /**
     * Defaults for a freshly opened widget: no padding, 150 by 100 dp at the origin, plus the
     * title.
     */
    private void initDefaults() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, dp(150), dp(100));
        addTitleView();
    }

    @Override
    public String getControlTypeText() {
        return "Web View";
    }

    @Override
    public Object getModel() {
        return getWidget();
    }

    @Override
    public BaseControl createCopy(Context context, DisplayScaler displayScaler, ProgressTask init) {
        WebViewControl control = new WebViewControl(context, displayScaler, init);
        return control;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        getWidget().setHtmlFile(htmlContent);
        getWidget().setUrl(urlField.getText().toString());
        getWidget().clearHandlers();
        for(int i=0;i<itemList.getCount();i++){
            WebViewHandler handler = itemList.getItem(i);
            getWidget().addHandler(handler);
        }
        getWidget().refresh();
    }

    @Override
    public WebViewWidget getWidget() {
        return (WebViewWidget) super.getWidget();
    }
}
