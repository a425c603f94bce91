/*
 * Provides the setup-editor control for a progress bar widget bound to a status gateway.
 * bind(FormBuilder) adds a gateway field with a picker limited to StatusProvider gateways and a
 * bar color field with a color picker. populate fills those fields from the widget, and onConfirm
 * writes them back and refreshes it. init and onBeforeCopy switch between the grey titled palette
 * tile and a 250×20 dp live bar that is used when the tile is dragged out as a copy.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.device.StatusProvider;
import ch.cec.ircontrol.setup.dialogs.ColorPickerDialog;
import ch.cec.ircontrol.setup.dialogs.GatewayListDialog;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.ProgressBarWidget;

public class ProgressBarControl extends BaseControl {

  private EditText gatewayField;
  private EditText colorField;

  public ProgressBarControl(Context context, DisplayScaler gc, ProgressTask buildCtx) {
    super(context, gc, buildCtx);
  }

  /**
   * Used only by onOpen: it sets no padding and 150×100 dp default bounds on the new model, and it
   * adds no title.
   */
  private void canClose() {
    ProgressBarWidget model = getWidget();
    model.setNoPadding(true);
    model.setBounds(0, 0, dp(150), dp(100));
  }

  private void addTitleView() {
    TextView textView = new TextView(getContext());
    textView.setText("Progress Bar");
    textView.setTextColor(Color.BLACK);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(dp(10), dp(10), 0, 0);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
    textView.setLayoutParams(params);
    addView(textView);
  }

  @Override
  public BaseControl createCopy(Context context, DisplayScaler gc, ProgressTask buildCtx) {
    return new ProgressBarControl(context, gc, buildCtx);
  }

  @Override
  public void onConfirm() {
    super.onConfirm();

    // An empty field stores an empty system name, which means no gateway.
    getWidget().setSystem(gatewayField.getText().length() > 0 ? gatewayField.getText().toString() : "");
    // The color text is stored exactly as entered or as picked; it is not checked here.
    getWidget().setBarColor(colorField.getText().toString());

    getWidget().refresh();
  }

  /**
   * Only page 0 adds the gateway and color rows. super.bind runs on every page, so the fields stay
   * null when page 0 is never bound, and onConfirm and populate would then throw.
   */
  @Override
  public void bind(FormBuilder form) {
    int y = form.getLabelWidth();
    if (y == 0) {
      form.addLabel("Gateway");
      gatewayField = form.addTextInput("");
      form.setFieldBackground(gatewayField, true);
      ImageButton browse = form.addImageButton();
      form.newRow();
      browse.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick(View v) {
          Activity activity = IRControlApplication.getCurrentActivity();
          GatewayListDialog dialog = new GatewayListDialog(activity, "Select Gateway",
            DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(250)) {

            @Override
            public void onConfirm() {
              super.onConfirm();
              Gateway g = getSelectedValue();
              // Only the gateway's ID is kept in the field, and onConfirm stores it as the
              // widget's system.
              gatewayField.setText(g.getGatewayId());
            }
          };
          dialog.showDialog();
          // Items are set after showDialog(), and only gateways registered for StatusProvider are
          // offered.
          dialog.setItems(ControlRegistry.getInstance().getGatewaysByClass(StatusProvider.class));
        }
      });

      form.addLabel("Bar Color");
      colorField = form.addEditText(FormBuilder.FieldType.text);
      ImageButton colorSelector = form.addImageButton();
      colorSelector.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick(View v) {
          Activity activity = IRControlApplication.getCurrentActivity();
          ColorPickerDialog dialog = new ColorPickerDialog(activity, DisplayScaler.scaleValue(400),
            DisplayScaler.scaleValue(180)) {

            @Override
            public void onConfirm() {
              super.onConfirm();
              colorField.setText(getSelectedColor());
            }
          };
          // The picker opens with the field's current text as its starting color.
          dialog.showAsDialog(colorField.getText().toString());
        }
      });
      form.newRow();
    }
    super.bind(form);
  }

  @Override
  public void init(DisplayScaler gc, ProgressTask buildCtx) {
	// A copy-on-drag palette instance gets default bounds, a grey background and a title; any
	// other instance lets the widget attach its own views.
	if (isCopyOnDrag()) {
      ProgressBarWidget model = getWidget();
      model.setNoPadding(true);
      model.setBounds(0, 0, dp(150), dp(100));
      setBackgroundColor(Color.parseColor("#c0c0c0"));
      addTitleView();
	} else {
	  getWidget().attach(gc, buildCtx, this);
	}
  }

  @Override
  public void bind(DisplayScaler gc, ProgressTask buildCtx, AbstractWidget model) {
    super.bind(gc, buildCtx, model);
    // Any other model type is passed to super.bind only, and it is not kept as this control's
    // widget.
    if (model instanceof ProgressBarWidget) {
      setWidget(model);
      getWidget().attach(gc, buildCtx,this);
    }
  }

  @Override
  public void populate() {
    super.populate();
    gatewayField.setText(getWidget().getSystemName());
    colorField.setText(getWidget().getBarColor());
  }

  @Override
  public AbstractWidget onOpen() {
    ProgressBarWidget model = new ProgressBarWidget();
    setWidget(model);
    canClose();
    return model;
  }

  @Override
  public String getControlTypeText() {
    return "Progress Bar";
  }

  @Override
  public int getEnableState() {
    // Unlike the alignment flags in the list controls, this mask enables the background and
    // foreground color properties.
    return xFlag | yFlag | rightFlag | bottomFlag | widthFlag | heightFlag | bgColorFlag | colorFlag | visibleFlag;
  }

  @Override
  public ProgressBarWidget getModel() {
    return getWidget();
  }
  
  @Override
  public ProgressBarWidget getWidget() {
	return (ProgressBarWidget)super.getWidget();
  }

  @Override
  public void onBeforeCopy() {
	// Clears the palette title and background views, then re-attaches the widget at 250×20 dp. The
	// view's own layout size is set to match, so the dragged copy looks like a real bar; this
	// requires that the layout params already exist.
	removeAllViews();  
    ProgressBarWidget widget = getWidget();
    widget.setBounds(0, 0, dp(250), dp(20));
    widget.attach(getGC(), getBuildCtx(), this);
    getLayoutParams().width = dp(250);
    getLayoutParams().height = dp(20);
  }
}
