/*
 * Shows a colour chooser dialog with two tabs: one lists the named colours as clickable swatches
 * in two columns, the other mixes a colour from alpha, red, green and blue with seek bars, decimal
 * fields and a hex field over a preview. The four channel ints are the shared state of the free
 * panel. The seek bars and channel fields write them and then refresh the other inputs, the
 * preview and freeColor. The hex field writes them and refreshes the seek bars and fields.
 * fromUser checks, compare-before-set and an updating flag keep the resulting listener chains from
 * looping. Clicking a swatch stores its hex as simpleColor and also writes it into the hex field,
 * so the free panel follows the swatch. fillContent creates every view, so it must run before
 * getSelectedColor or updateSeekBars; the selected colour is taken from whichever tab is checked.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;
import static ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NamedColors.NamedColor;

/**
 * No views exist after construction; fillContent and buildFreeColorPanel create them all, so the
 * view fields stay null until then.
 */
public class ColorPickerDialog extends DialogView {

    /**
     * panels and tabs are index-aligned: selectTab shows panels[i] for tabs[i], and tabs[0] is the
     * simple tab that getSelectedColor and the tab listener test against.
     */
    private RelativeLayout[] panels;
    private RelativeLayout tabLayout;
    private ToggleButton[] tabs;

    private ToggleButton simpleTab;

    private ToggleButton freeTab;

    private RelativeLayout simplePanel;
    private RelativeLayout freePanel;

    /**
     * The swatch now drawn with the border; it is null until the first swatch click, so the click
     * listener clears an earlier border only when there is one.
     */
    private ColorSwatch selectedSwatch;

    /**
     * Hex text of the chosen named colour, null until a swatch is clicked; on the simple tab the
     * OK button is enabled only when this is set.
     */
    private String simpleColor;
    /**
     * Colour string built by getColorString each time updatePreview runs; it is null until the
     * free panel's preview is first updated.
     */
    private String freeColor;
    private SeekBar alphaSeekBar;
    private SeekBar blueSeekBar;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    /**
     * Channel values from 0 to 255, the single source from which the seek bars, fields, hex text
     * and preview are refreshed; alpha is set to 255 in buildFreeColorPanel and the others start
     * at 0.
     */
    private int alpha;
    private int blue;
    private int red;
    private int green;
    private EditText alphaEdit;
    private EditText blueEdit;
    private EditText redEdit;
    private EditText greenEdit;
    private EditText hexEdit;
    private RelativeLayout previewLayout;

    /**
     * The dialog asks DialogView for a 600 by 540 area, scaled through scaleValue, within the
     * given screen size.
     */
    public ColorPickerDialog(Activity context, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight, scaleValue(600), scaleValue(540));
    }

    // the named colours are laid out in two columns
    private void populateSimpleColors(RelativeLayout panel, String selected) {
        NamedColor[] colors = NamedColors.getColors();
        // Rows in the left column, rounded up: 7 colours give 3 + 1 = 4 rows, so indexes 0 to 3 go
        // left and 4 to 6 go right.
        int colsPerRow = (colors.length/2) + (colors.length%2);
        for(int c = 0; c < colsPerRow; c++) {
            NamedColor color = colors[c];
            ColorSwatch swatch = new ColorSwatch(panel.getContext(), color);
            LayoutParams layoutParams = new LayoutParams(scaleValue(140), scaleValue(40));
            // Each swatch is 40 high, so left-column row c sits at x 20 and y 20 + 40c; row 2, for
            // example, starts at y 100 before scaling.
            layoutParams.setMargins(scaleValue(20), (c*scaleValue(40)) + scaleValue(20), 0, 0);
            swatch.setLayoutParams(layoutParams);
            panel.addView(swatch);

            TextView text = new TextView(swatch.getContext());
            text.setText(color.getName());
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
            LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.setMargins(scaleValue(10), scaleValue(8), 0, 0);
            text.setLayoutParams(textParams);
            swatch.addView(text);

            TextView preview = new TextView(swatch.getContext());
            // Color.parseColor throws IllegalArgumentException for text it can't read, which would
            // stop the rest of the panel from being built.
            preview.setBackgroundColor(Color.parseColor(color.getHex()));
            LayoutParams previewParams = new LayoutParams(scaleValue(30), scaleValue(30));
            previewParams.setMargins(scaleValue(100), scaleValue(5), 0, 0);
            preview.setLayoutParams(previewParams);
            swatch.addView(preview);
            // A matching colour is preselected by running its click listener, which writes hexEdit
            // and uses the OK button, so the free panel must already exist when this runs.
            if(color.equals(selected)) {
                swatch.callOnClick();
            }
        }
        // The right column takes the remaining colors.length - colsPerRow entries at x 200, with
        // the same row spacing as the left column.
        for(int c = 0; c < colors.length - colsPerRow; c++) {
            NamedColor color = colors[c + colsPerRow];
            ColorSwatch swatch = new ColorSwatch(panel.getContext(), color);
            LayoutParams layoutParams = new LayoutParams(scaleValue(140), scaleValue(40));
            layoutParams.setMargins(scaleValue(200), (c*scaleValue(40)) + scaleValue(20), 0, 0);
            swatch.setLayoutParams(layoutParams);
            panel.addView(swatch);

            TextView text = new TextView(swatch.getContext());
            text.setText(color.getName());
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
            LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.setMargins(scaleValue(10), scaleValue(8), 0, 0);
            text.setLayoutParams(textParams);
            swatch.addView(text);

            TextView preview = new TextView(swatch.getContext());
            preview.setBackgroundColor(Color.parseColor(color.getHex()));
            LayoutParams previewParams = new LayoutParams(scaleValue(30), scaleValue(30));
            previewParams.setMargins(scaleValue(100), scaleValue(5), 0, 0);
            preview.setLayoutParams(previewParams);
            swatch.addView(preview);
            if(color.equals(selected)) {
                swatch.callOnClick();
            }
        }
    }

    /**
     * A clickable row for one named colour; it holds the colour it stands for, and its click makes
     * it the dialog's single selected swatch.
     */
    private class ColorSwatch extends RelativeLayout {
        private NamedColor color;

        public ColorSwatch(Context context, NamedColor namedColor) {
            super(context);
            color = namedColor;
            this.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Only one swatch carries the border: the previous one loses its background
                    // before this one gets the border drawable.
                    if(ColorPickerDialog.this.selectedSwatch != null) {
                        ColorPickerDialog.this.selectedSwatch.setBackground(null);
                    }
                    ColorPickerDialog.this.selectedSwatch = ColorSwatch.this;
                    ColorSwatch.this.setBackgroundResource(R.drawable.borderlayout);
                    ColorPickerDialog.this.simpleColor = ColorPickerDialog.this.selectedSwatch.getColor().getHex();
                    ColorPickerDialog.this.getOkButton().setEnabled(true);
                    // Writing the hex field fires its watcher, which parses the colour into the
                    // channels and refreshes the free panel's seek bars and fields; a switch to
                    // the free tab then starts from the swatch colour.
                    ColorPickerDialog.this.hexEdit.setText( ColorPickerDialog.this.selectedSwatch.getColor().getHex());
                }
            });
        }

        public NamedColor getColor() {
            return color;
        }
    }

    /**
     * Hides and unchecks every tab's panel except the given one; the given button's own checked
     * state is left to the caller, since a click has already toggled it on and fillContent sets it
     * directly. panels must be assigned before this runs.
     */
    private void selectTab(ToggleButton toggleButton) {
        for(int tab = 0; tab < tabs.length; tab++) {
            ToggleButton button = tabs[tab];
            if(!button.equals(toggleButton)) {
                button.setChecked(false);
                panels[tab].setVisibility(View.INVISIBLE);
            }
            else {
                panels[tab].setVisibility(View.VISIBLE);
                // Both panels fill the same area below the tabs; the shown one is also raised to
                // the top of the stacking order.
                panels[tab].bringToFront();
            }
        }
        tabLayout.refreshDrawableState();
    }

    /**
     * Builds the free panel: a black 140 by 100 box with a 2-pixel white inset holding a centred
     * image, then one seek bar and one digit field per channel, and a hex field. alpha starts at
     * 255 here.
     */
    private void buildFreeColorPanel(final RelativeLayout panel) {
        RelativeLayout border = new RelativeLayout(panel.getContext());
        LayoutParams layoutParams = new LayoutParams(scaleValue(140), scaleValue(100));
        layoutParams.setMargins(scaleValue(30), scaleValue(10), scaleValue(20), 0);
        border.setLayoutParams(layoutParams);
        border.setBackgroundColor(Color.BLACK);
        panel.addView(border);

        RelativeLayout back = new RelativeLayout(panel.getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(scaleValue(2), scaleValue(2), scaleValue(2), scaleValue(2));
        back.setBackgroundColor(Color.WHITE);
        back.setLayoutParams(layoutParams);

        border.addView(back);

        ImageView preview = new ImageView(panel.getContext());
        LayoutParams imageParams = new LayoutParams(scaleValue(40), scaleValue(60));
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageResource(R.drawable.ircontrol);
        preview.setLayoutParams(imageParams);
        back.addView(preview);

        // The colour layer lies over the image and fills the white inset, so an alpha below 255
        // lets the image show through. It is focusable so that the seek bar listeners can move
        // focus onto it.
        previewLayout = new RelativeLayout(panel.getContext());
        LayoutParams previewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        previewParams.setMargins(0, 0, 0, 0);
        previewLayout.setLayoutParams(previewParams);
        back.addView(previewLayout);
        previewLayout.setFocusable(true);

        alphaSeekBar = new SeekBar(panel.getContext());
        alphaSeekBar.setMax(255);
        LayoutParams seekParams = new LayoutParams(scaleValue(400), scaleValue(30));
        seekParams.setMargins(scaleValue(20), scaleValue(160), 0, 0);
        alphaSeekBar.setLayoutParams(seekParams);
        alphaSeekBar.setProgressDrawable(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarblack));
        alphaSeekBar.setThumb(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarthumb));
        panel.addView(alphaSeekBar);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the channel; setProgress calls from updateSeekBars
                // arrive with fromUser false, so the seek bar and field listeners do not set each
                // other off again and again.
                if(fromUser) {
                    ColorPickerDialog.this.alpha = progress;
                    // Moving focus onto the preview takes it away from any channel field being
                    // typed in.
                    previewLayout.requestFocus();
                    updatePreview();
                    updateEditFields();
                    updateHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The free panel starts fully opaque, with the other channels at Java's default 0. This
        // setProgress is not from the user, so the listener above ignores it.
        alpha = 255;
        alphaSeekBar.setProgress(255);

        TextView alphaText = new TextView(panel.getContext());
        alphaText.setText("transparency");
        alphaText.setTextColor(Color.BLACK);
        alphaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(scaleValue(40), scaleValue(140), 0, 0);
        alphaText.setLayoutParams(textParams);
        panel.addView(alphaText);

        blueSeekBar = new SeekBar(panel.getContext());
        blueSeekBar.setMax(255);
        seekParams = new LayoutParams(scaleValue(400), scaleValue(30));
        seekParams.setMargins(scaleValue(20), scaleValue(230), 0, 0);
        blueSeekBar.setLayoutParams(seekParams);
        blueSeekBar.setProgressDrawable(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarblue));
        blueSeekBar.setThumb(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarthumb));
        panel.addView(blueSeekBar);
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    ColorPickerDialog.this.blue = progress;
                    previewLayout.requestFocus();
                    updatePreview();
                    updateEditFields();
                    updateHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView blueText = new TextView(panel.getContext());
        blueText.setText("blue");
        blueText.setTextColor(Color.BLUE);
        blueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(scaleValue(40), scaleValue(210), 0, 0);
        blueText.setLayoutParams(textParams);
        panel.addView(blueText);

        redSeekBar = new SeekBar(panel.getContext());
        redSeekBar.setMax(255);
        seekParams = new LayoutParams(scaleValue(400), scaleValue(30));
        seekParams.setMargins(scaleValue(20), scaleValue(300), 0, 0);
        redSeekBar.setLayoutParams(seekParams);
        redSeekBar.setProgressDrawable(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarred));
        redSeekBar.setThumb(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarthumb));
        panel.addView(redSeekBar);
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    ColorPickerDialog.this.red = progress;
                    previewLayout.requestFocus();
                    updatePreview();
                    updateEditFields();
                    updateHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView redText = new TextView(panel.getContext());
        redText.setText("red");
        redText.setTextColor(Color.RED);
        redText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(scaleValue(40), scaleValue(280), 0, 0);
        redText.setLayoutParams(textParams);
        panel.addView(redText);

        greenSeekBar = new SeekBar(panel.getContext());
        greenSeekBar.setMax(255);
        seekParams = new LayoutParams(scaleValue(400), scaleValue(30));
        seekParams.setMargins(scaleValue(20), scaleValue(370), 0, 0);
        greenSeekBar.setLayoutParams(seekParams);
        greenSeekBar.setProgressDrawable(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbargreen));
        greenSeekBar.setThumb(ContextCompat.getDrawable(panel.getContext(), R.drawable.seekbarthumb));
        panel.addView(greenSeekBar);
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    ColorPickerDialog.this.green = progress;
                    panel.clearFocus();
                    updatePreview();
                    updateEditFields();
                    updateHexField();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView greenText = new TextView(panel.getContext());
        greenText.setText("green");
        greenText.setTextColor(Color.GREEN);
        greenText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(scaleValue(40), scaleValue(350), 0, 0);
        greenText.setLayoutParams(textParams);
        panel.addView(greenText);

        // DigitsKeyListener lets only the digits 0 to 9 be typed; the 255 limit is applied in the
        // watcher, not at the keyboard.
        alphaEdit = new AppCompatEditText(panel.getContext());
        alphaEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alphaEdit.setBackgroundResource(R.drawable.simpleedit);
        alphaEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        alphaEdit.setLeft(scaleValue(6));
        alphaEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        LayoutParams editParams = new LayoutParams(scaleValue(80), scaleValue(40));
        editParams.setMargins(scaleValue(470), scaleValue(150), 0, 0);
        alphaEdit.setLayoutParams(editParams);
        panel.addView(alphaEdit);

        alphaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as 0 and anything above 255 as 255. The field keeps what
                // was typed, so "300" stays visible while the channel is 255.
                if(s.length() > 0) {
                    alpha = parseChannel(s);
                }
                else {
                    alpha = 0;
                }
                // The field is the source here, so only the preview, seek bars and hex text are
                // refreshed; the edit fields are not, and the typed text is left as it is.
                updatePreview();
                updateSeekBars();
                updateHexField();
            }
        });

        blueEdit = new AppCompatEditText(panel.getContext());
        blueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        blueEdit.setBackgroundResource(R.drawable.simpleedit);
        blueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        blueEdit.setLeft(scaleValue(6));
        blueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        editParams = new LayoutParams(scaleValue(80), scaleValue(40));
        editParams.setMargins(scaleValue(470), scaleValue(220), 0, 0);
        blueEdit.setLayoutParams(editParams);
        panel.addView(blueEdit);

        blueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    blue = parseChannel(s);
                }
                else {
                    blue = 0;
                }
                updatePreview();
                updateSeekBars();
                updateHexField();
            }
        });

        redEdit = new AppCompatEditText(panel.getContext());
        redEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        redEdit.setBackgroundResource(R.drawable.simpleedit);
        redEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        redEdit.setLeft(scaleValue(6));
        redEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        editParams = new LayoutParams(scaleValue(80), scaleValue(40));
        editParams.setMargins(scaleValue(470), scaleValue(290), 0, 0);
        redEdit.setLayoutParams(editParams);
        panel.addView(redEdit);

        redEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    red = parseChannel(s);
                }
                else {
                    red = 0;
                }
                updatePreview();
                updateSeekBars();
                updateHexField();
            }
        });

        greenEdit = new AppCompatEditText(panel.getContext());
        greenEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        greenEdit.setBackgroundResource(R.drawable.simpleedit);
        greenEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        greenEdit.setLeft(scaleValue(6));
        greenEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        editParams = new LayoutParams(scaleValue(80), scaleValue(40));
        editParams.setMargins(scaleValue(470), scaleValue(360), 0, 0);
        greenEdit.setLayoutParams(editParams);
        panel.addView(greenEdit);

        greenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    green = parseChannel(s);
                }
                else {
                    green = 0;
                }
                updatePreview();
                updateSeekBars();
                updateHexField();
            }
        });

        TextView hexText = new TextView(panel.getContext());
        hexText.setText("Color #");
        hexText.setTextColor(Color.BLACK);
        LayoutParams hexParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hexParams.setMargins(scaleValue(250), scaleValue(30), 0, 0);
        hexText.setLayoutParams(hexParams);
        panel.addView(hexText);

        hexEdit = new AppCompatEditText(panel.getContext());
        hexEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexEdit.setBackgroundResource(R.drawable.simpleedit);
        hexEdit.setLeft(scaleValue(6));
        hexEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
        editParams = new LayoutParams(scaleValue(140), scaleValue(40));
        editParams.setMargins(scaleValue(350), scaleValue(25), 0, 0);
        hexEdit.setLayoutParams(editParams);
        panel.addView(hexEdit);

        hexEdit.addTextChangedListener(new TextWatcher() {
            // Set while this watcher works, so a hex rewrite reached through updateEditFields, a
            // field watcher and updateHexField returns at once instead of parsing again.
            boolean updating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!updating) {
                    try {
                        updating = true;
                        // parseColor takes forms such as #RRGGBB and #AARRGGBB; text it rejects,
                        // like a half-typed value, throws, and the catch below leaves the channels
                        // at their last values.
                        int color = Color.parseColor(s.toString());
                        alpha = Color.alpha(color);
                        blue = Color.blue(color);
                        red = Color.red(color);
                        green = Color.green(color);
                        // The preview and freeColor are not set directly here; they change through
                        // the field watchers whenever updateEditFields actually rewrites a field's
                        // text.
                        updateSeekBars();
                        updateEditFields();
                    } catch(Exception e) {

                    }
                    finally {
                        updating = false;
                    }
                }
            }
        });
    }

    /**
     * Reads a digits-only channel value, limited to 255. Numbers too long for an int count as 255.
     */
    private static int parseChannel(CharSequence s) {
        try {
            return Math.min(255, Integer.parseInt(s.toString()));
        } catch(NumberFormatException e) {
            return 255;
        }
    }

    /**
     * The number in a channel field, 0 when empty; text too long for an int gives -1, so the
     * field is rewritten.
     */
    private static int fieldValue(EditText field) {
        try {
            return field.getText().length() == 0 ? 0 : Integer.parseInt(field.getText().toString());
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Pads each channel to two hex digits by putting a 0 in front and keeping the last two
     * characters: 10 gives "0a", and 200 gives "0c8", then "c8". The result is #RRGGBB, with the
     * stored alpha, blue, red, green order rearranged.
     */
    private String getColorString() {
        String alphaStr = "0" + Integer.toHexString(alpha);
        alphaStr = alphaStr.substring(alphaStr.length() - 2);

        String blueStr = "0" + Integer.toHexString(blue);
        blueStr = blueStr.substring(blueStr.length() - 2);

        String redStr = "0" + Integer.toHexString(red);
        redStr = redStr.substring(redStr.length() - 2);

        String greenStr = "0" + Integer.toHexString(green);
        greenStr = greenStr.substring(greenStr.length() - 2);

        String colorStr = "#";
        // Alpha is written only when it isn't ff, so opaque colours come out as #RRGGBB and others
        // as #AARRGGBB; alpha 128, red 255, green 0 and blue 16 give "#80ff0010".
        if(!alphaStr.equals("ff")) {
            colorStr += alphaStr;
        }
        colorStr += redStr + greenStr + blueStr;

        return colorStr;
    }

    /**
     * Rewrites the hex field only when its text doesn't already parse to the current colour.
     * "#ffff0000" against argb(255, 255, 0, 0) matches and is kept, though getColorString would
     * give "#ff0000". A kept text means no setText and so no watcher call.
     */
    private void updateHexField() {
        int color = Color.argb(alpha, red, green, blue);
        boolean matches = false;
        try {
            // An empty field never matches, so it is always filled; parseColor's rejection of
            // partial text is caught below and also counts as no match.
            matches = hexEdit.getText().length() > 0 && Color.parseColor(hexEdit.getText().toString()) == color;
        } catch(IllegalArgumentException e) {
            // the hex field holds an incomplete or invalid colour
        }
        if(!matches) {
            hexEdit.setText(getColorString());
        }
    }

    /**
     * Shows the current channels in the colour layer, records them as freeColor and enables OK,
     * since any mixed colour is a valid choice.
     */
    private void updatePreview() {
        int color = Color.argb(alpha, red, green, blue);
        previewLayout.setBackgroundColor(color);
        freeColor = getColorString();
        getOkButton().setEnabled(true);
    }

    /**
     * Each setText fires that field's watcher, so a field is written only when its number differs:
     * a field "255" with alpha 255 is left alone, but "300" reads as 300 and is rewritten to
     * "255".
     */
    private void updateEditFields() {
        int currentAlpha = fieldValue(alphaEdit);
        if(alpha != currentAlpha) {
            alphaEdit.setText(Integer.toString(alpha));
        }

        int currentBlue = fieldValue(blueEdit);
        if(blue != currentBlue) {
            blueEdit.setText(Integer.toString(blue));
        }

        int currentRed = fieldValue(redEdit);
        if(red != currentRed) {
            redEdit.setText(Integer.toString(red));
        }

        int currentGreen = fieldValue(greenEdit);
        if(green != currentGreen) {
            greenEdit.setText(Integer.toString(green));
        }
    }

    @Override
    public String getHelpUrl(String language) {
        if("de".equals(language)) {
            return "http://docs.example/handbuch/layouts/farbauswahl-dialog/";
        }
        return "http://docs.example/manual/layouts/color-dialog/";
    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object content) {

        tabLayout = new RelativeLayout(contentLayout.getContext());
        LayoutParams tabLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabLayout.setLayoutParams(tabLayoutParams);
        contentLayout.addView(tabLayout);
        tabLayout.setBackgroundColor(Color.WHITE);

        // The simple tab is tabBorder wider and starts tabBorder left of the edge, so it spans -3
        // to 133 before scaling, where the free tab begins; an empty disabled tab fills from 266
        // to the right edge.
        int tabWidth = scaleValue(133);
        int tabBorder = scaleValue(3);

        simpleTab = new ToggleButton(contentLayout.getContext());
        simpleTab.setText("Simple Colors");
        simpleTab.setTextOn("Simple Colors");
        simpleTab.setTextOff("Simple Colors");
        simpleTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(16));
        simpleTab.setTransformationMethod(null);
        simpleTab.setBackgroundResource(R.drawable.tabbutton);
        simpleTab.setPadding(0, 0, 0, 0);
        LayoutParams simpleParams = new LayoutParams(tabWidth + tabBorder, scaleValue(60));
        simpleParams.setMargins(-1*tabBorder, 0, 0, 0);
        simpleTab.setLayoutParams(simpleParams);
        contentLayout.addView(simpleTab);

        freeTab = new ToggleButton(contentLayout.getContext());
        freeTab.setText("Free Colors");
        freeTab.setTextOn("Free Colors");
        freeTab.setTextOff("Free Colors");
        freeTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(16));
        freeTab.setTransformationMethod(null);
        freeTab.setBackgroundResource(R.drawable.tabbutton);
        freeTab.setPadding(0, 0, 0, 0);
        LayoutParams freeParams = new LayoutParams(tabWidth, scaleValue(60));
        freeParams.setMargins(tabWidth, 0, 0, 0);
        freeTab.setLayoutParams(freeParams);
        contentLayout.addView(freeTab);

        freeTab.setEnabled(true);

        // A disabled, textless tab only extends the tab strip's look across the remaining width;
        // it is not part of tabs.
        ToggleButton emptyTab = new ToggleButton(contentLayout.getContext());
        emptyTab.setText("");
        emptyTab.setTextOn("");
        emptyTab.setTextOff("");
        emptyTab.setBackgroundResource(R.drawable.tabbutton);
        LayoutParams emptyParams = new LayoutParams(LayoutParams.MATCH_PARENT, scaleValue(60));
        emptyParams.setMargins(tabWidth*2, 0, 0, 0);
        emptyTab.setLayoutParams(emptyParams);
        contentLayout.addView(emptyTab);
        emptyTab.setEnabled(false);


        tabs = new ToggleButton[]{simpleTab, freeTab};
        for (ToggleButton tab : tabs) {
            tab.setOnClickListener(new DebouncedClickListener() {

                @Override
                public void onSingleClick(View v) {
                    ToggleButton button = (ToggleButton)v;
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // isChecked true means this tab was just switched on.
                    if (button.isChecked()) {
                        selectTab(button);
                        if(button.equals(tabs[0])) {
                            // OK is enabled only when the tab now shown already has a colour:
                            // simpleColor for the simple tab, freeColor for the free tab.
                            getOkButton().setEnabled(simpleColor != null);
                        }
                        else {
                            getOkButton().setEnabled(freeColor != null);
                        }
                    }
                    else {
                        // the active tab stays checked when clicked again
                        button.setChecked(true);
                    }
                }
            });
        }

        simplePanel = new RelativeLayout(contentLayout.getContext());
        simplePanel.setBackgroundColor(Color.WHITE);
        LayoutParams panel1Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Panels start 70 from the top, below the 60-high tab strip.
        panel1Params.topMargin = scaleValue(70);
        simplePanel.setLayoutParams(panel1Params);
        contentLayout.addView(simplePanel);

        freePanel = new RelativeLayout(contentLayout.getContext());
        freePanel.setBackgroundColor(Color.WHITE);
        LayoutParams panel2Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        panel2Params.topMargin = scaleValue(70);
        freePanel.setLayoutParams(panel2Params);
        contentLayout.addView(freePanel);

        // The free panel is built first because the swatch preselection in populateSimpleColors
        // writes hexEdit, which then refreshes the channel seek bars and fields.
        buildFreeColorPanel(freePanel);
        // content is cast to String, so callers pass a colour string or null.
        populateSimpleColors(simplePanel, (String)content);

        // Must be set before the selectTab call below, which indexes panels by tab position.
        panels = new RelativeLayout[]{simplePanel, freePanel};

        // The dialog always opens on the simple tab, even when the initial colour matches no
        // swatch.
        simpleTab.setChecked(true);
        selectTab(simpleTab);
        setTitle("Select Color");

        // A readable initial colour is loaded into the channels; updateEditFields then fires the
        // field watchers, which set the preview, seek bars, hex field and freeColor. Empty text
        // returns early, and an unreadable colour is caught and ignored.
        if(content != null) {
            try {
                if (content.toString() == null || content.toString().length() <= 0) {
                    return;
                }
                int color = Color.parseColor(content.toString());
                alpha = Color.alpha(color);
                blue = Color.blue(color);
                red = Color.red(color);
                green = Color.green(color);
                updateEditFields();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the colour of the tab now checked; it is null when that tab has no colour yet. tabs
     * exists only after fillContent.
     */
    public String getSelectedColor() {
        if(tabs[0].isChecked()) {
            return this.simpleColor;
        }
        return this.freeColor;
    }

    /**
     * setProgress here reports fromUser false, so the seek bar listeners ignore it and never call
     * back into the field or hex updates.
     */
    public void updateSeekBars() {
        this.alphaSeekBar.setProgress(alpha);
        this.blueSeekBar.setProgress(blue);
        this.redSeekBar.setProgress(red);
        this.greenSeekBar.setProgress(green);
    }
}
