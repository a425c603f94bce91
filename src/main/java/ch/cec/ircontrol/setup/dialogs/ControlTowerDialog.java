/*
 * Lets the user pick a device model in three linked lists (brand, then type, then model) and fetch
 * that model's infrared code sets. Each selection starts a background request through
 * ThreadPool.execute. The result is applied in a follow-up task posted with
 * ThreadPool.executeOnUiThread, so requests stay off the UI thread and adapter changes stay on it.
 * fillContent builds the lists and starts the brand load. onConfirm fetches the codes of the
 * selected model and passes them to onCodesParsed. The flags returned and changed are set by the
 * login flow, the fetch and onDelete; they decide whether onActivityResult closes the dialog and
 * what canClose reports.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.irdb.BrandListRequest;
import ch.cec.ircontrol.irdb.CodeSetRequest;
import ch.cec.ircontrol.irdb.ControlTower;
import ch.cec.ircontrol.irdb.DeviceModel;
import ch.cec.ircontrol.irdb.IrCode;
import ch.cec.ircontrol.irdb.ModelListRequest;
import ch.cec.ircontrol.irdb.TypeListRequest;
import ch.cec.ircontrol.itach.GcItachDevice;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.Arrays;

/**
 * Dialog to select a device model from the Global Cache Control Tower infrared database
 *
 */
public class ControlTowerDialog extends DialogView {

    /**
     * Each level pairs an adapter, which holds the entries, with a SelectionPanel that reports the
     * selected entry; the load methods clear and refill the adapters.
     */
    private SelectableArrayAdapter<String> brandAdapter;
    private SelectionPanel brandList;
    private SelectableArrayAdapter<String> typeAdapter;
    private SelectionPanel typeList;
    private SelectableArrayAdapter<DeviceModel> modelAdapter;
    private SelectionPanel modelList;
    /**
     * The device the codes are picked for; this class only checks its type, in fillContent, to
     * choose between direct delivery and login.
     */
    private Device2 settings;
    private TextView statusView;
    /**
     * Becomes true once the login dialog reports a login or the user is already logged in; for a
     * GcItachDevice no login runs, so it stays false.
     */
    private boolean returned = false;
    /**
     * Becomes true after a successful code fetch or a delete; canClose returns it, and
     * onActivityResult closes the dialog when it is set.
     */
    private boolean changed = false;
    /**
     * Shared ControlTower instance taken once in the constructor; the brand, type, model and code
     * set requests are all built on it.
     */
    private ControlTower database;

    /**
     * Create dialog object
     *
     * @param activity   current activity
     * @param settings   device
     * @param standardX  x-coordinate of the dialog
     * @param standardY  y-coordinate of the dialog
     */
    public ControlTowerDialog(Activity activity, Device2 settings, int standardX, int standardY) {
        // Fixed dialog size of 710 by 700 units, scaled to the screen by DisplayScaler.
        super(activity, standardX, standardY, DisplayScaler.scaleValue(710), DisplayScaler.scaleValue(700));
        this.settings = settings;
        database = ControlTower.getInstance();
    }

    @Override
    public String getHelpUrl(String language) {
        if ("de".equals(language)) {
            return "http://manual.example/handbuch/spezialkonfigurationen/control-tower/";
        } else {
            return "http://manual.example/manual/special-configurations/control-tower/";
        }
    }

    /**
     * Expects a selected model, since the model panel enables OK only while it has a selection.
     * The model is read inside the loader task and its code sets are fetched there. onCodesParsed
     * is therefore called on the pool thread, and changed is set before the UI task is posted.
     */
    @Override
    public void onConfirm() {
        getProgress().setVisibility(View.VISIBLE);
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final DeviceModel model = (DeviceModel) modelList.getSelectedItem();
                CodeSetRequest request = new CodeSetRequest(database, model.getId());
                request.fetch();
                final TaskBase errorTask;
                // A null error means the fetch succeeded; otherwise the error text goes to
                // statusView, the progress indicator is hidden and the dialog stays open for
                // another choice.
                if (request.getError() == null) {
                    onCodesParsed(request.getCodeSets());
                    changed = true;

                    errorTask = new TaskBase() {
                        @Override
                        public void execute() {
                            // Direct delivery is enabled in fillContent only for a GcItachDevice;
                            // then the dialog closes at once, otherwise a message dialog says the
                            // codes will arrive by mail instead of closing.
                            if (ControlTower.getInstance().getEnabled()) {
                                close();
                            } else {
                                Activity activity = IRControlApplication.getCurrentActivity();
                                new MessageDialog(activity, "You will receive a mail with the infrared codes form Control Tower.", DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250)).showDialog();
                            }
                        }
                    };
                } else {
                    errorTask = new TaskBase() {
                        @Override
                        public void execute() {
                            statusView.setText(request.getError());
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    };
                }
                // The UI work runs as a separate task handed to ThreadPool.executeOnUiThread, not inside
                // the loader task.
                ThreadPool.executeOnUiThread(errorTask);
            }
        }, "ControlTowerLoader");
    }

    /**
     * Closes unless the user has logged in and nothing has changed. For example, after a login
     * (returned true) with no fetch (changed false) the dialog stays. If no login was completed,
     * or codes were fetched, it closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!returned || changed) {
            close();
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

        // Shows request error texts in red to the right, above the type list; it stays empty until
        // a request fails.
        statusView = new TextView(layout.getContext());
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
        statusView.setTextColor(Color.BLACK);
        statusView.setTextColor(Color.RED);
        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(380), ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.setMargins(DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(110), 0, 0);
        statusView.setLayoutParams(errorParams);
        layout.addView(statusView);

        // A two-column form holds only the filter row: a 60-unit label column and a 210-unit field
        // column, starting 90 units from the top.
        FormBuilder builder = new FormBuilder(layout, 2);
        builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(60), DisplayScaler.scaleValue(210)});
        builder.setTopOffset(DisplayScaler.scaleValue(90));
        builder.addLabel("Filter");
        final EditText filterField = builder.addEditText(FormBuilder.FieldType.text);
        builder.newRow();
        filterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters the brand adapter by the whole field text; the type and
                // model lists are not filtered.
                brandAdapter.getFilter().filter(filterField.getText());
            }
        });

        // Choosing a brand starts loadTypes for it; a null selection loads nothing.
        brandList = new SelectionPanel("Brand") {
            @Override
            public void onItemSelected(Object object) {
                super.onItemSelected(object);
                if (object != null) {
                    String brand = (String) object;
                    loadTypes(brand);
                }
            }
        };
        // Each row is a 40-unit-high panel with one black text line, cut with an ellipsis when too
        // long; createView builds a new panel for every call.
        brandAdapter = new SelectableArrayAdapter<String>(layout.getContext(), R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent) {
                final String entry = getItem(position);
                RelativeLayout panel = new RelativeLayout(parent.getContext());
                panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));

                TextView textView = new TextView(panel.getContext());
                textView.setText(entry);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                textView.setLayoutParams(textParams);
                panel.addView(textView);
                return panel;
            }
        };
        // The brand list takes the left column down to the bottom; the type list sits top right,
        // 200 units high, and the model list fills the space below it from 354.
        brandList.buildLayout(layout, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(140), 0, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(280), ViewGroup.LayoutParams.MATCH_PARENT, true);
        brandList.hideButtons();
        brandList.setItemAdapter(brandAdapter);

        typeList = new SelectionPanel("Type") {
            @Override
            public void onItemSelected(Object object) {
                super.onItemSelected(object);
                if (object != null) {
                    String type = (String) object;
                    // The brand is read from the brand panel when the type is chosen, so the
                    // models match the brand whose types are listed.
                    String brand = (String) brandList.getSelectedItem();
                    loadModels(brand, type);
                }
            }
        };
        typeAdapter = new SelectableArrayAdapter<String>(layout.getContext(), R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent) {
                final String entry = getItem(position);
                RelativeLayout panel = new RelativeLayout(parent.getContext());
                panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));

                TextView textView = new TextView(panel.getContext());
                textView.setText(entry);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                textView.setLayoutParams(textParams);
                panel.addView(textView);
                return panel;
            }
        };
        typeList.buildLayout(layout, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(140), 0, 0, DisplayScaler.scaleValue(370), DisplayScaler.scaleValue(200), true);
        typeList.hideButtons();
        typeList.setItemAdapter(typeAdapter);

        modelList = new SelectionPanel("Model") {
            @Override
            public void onItemSelected(Object object) {
                super.onItemSelected(object);
                // OK is enabled only while a model is selected, which gives onConfirm a model to
                // read.
                getOkButton().setEnabled(object != null);
            }
        };
        // Rows show DeviceModel.getName(), while the adapter keeps the whole DeviceModel so
        // onConfirm can use its id.
        modelAdapter = new SelectableArrayAdapter<DeviceModel>(layout.getContext(), R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent) {
                final DeviceModel entry = getItem(position);
                RelativeLayout panel = new RelativeLayout(parent.getContext());
                panel.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));

                TextView textView = new TextView(panel.getContext());
                textView.setText(entry.getName());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                textView.setLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                textView.setLayoutParams(textParams);
                panel.addView(textView);
                return panel;
            }
        };
        modelList.buildLayout(layout, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(354), 0, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(370), ViewGroup.LayoutParams.MATCH_PARENT, true);
        modelList.hideButtons();
        modelList.setItemAdapter(modelAdapter);

        // Brands are requested once the adapters exist, because the result task appends to
        // brandAdapter.
        loadBrands();

        // A GcItachDevice enables direct delivery and needs no login; any other device disables it
        // and requires a login first.
        if (!(settings instanceof GcItachDevice)) {
            ControlTower.getInstance().setEnabled(false);

            if (!ControlTower.getInstance().isLoggedIn()) {
                layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the login dialog opens once, after
                        // the first layout pass of this dialog.
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        new LoginDialog(getActivity(), DisplayScaler.scaleValue(450), DisplayScaler.scaleValue(280)) {
                            @Override
                            public void onLoggedIn() {
                                super.onLoggedIn();
                                returned = true;
                            }
                        }.showDialog();
                    }
                });
            } else {
                // Already logged in, so a later activity result with nothing changed keeps the
                // dialog open.
                returned = true;
            }
        } else {
            ControlTower.getInstance().setEnabled(true);
        }
    }

    /**
     * Load list of brands asynchronous
     */
    public void loadBrands() {
        // Runs the brand request on a pool thread and adds the result to the brand adapter in a
        // follow-up task. On a request error nothing is added and the error text is shown.
        getProgress().setVisibility(View.VISIBLE);
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final BrandListRequest request = new BrandListRequest(database);
                database.send(request);
                if (request.getError() == null) {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            // Brands are appended to whatever the adapter holds; within this class
                            // loadBrands is called once, from fillContent.
                            brandAdapter.addAll(Arrays.asList(request.getBrands()));
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            statusView.setText(request.getError());
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }, "Control Tower Load");
    }

    /**
     * Load list of device types asynchronous
     *
     * @param brand brand name for that to load the types
     */
    public void loadTypes(final String brand) {
        getProgress().setVisibility(View.VISIBLE);
        // Both lower lists are emptied before the request starts, so types and models of the
        // previous brand disappear while it runs.
        typeAdapter.clear();
        modelAdapter.clear();
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final TypeListRequest request = new TypeListRequest(database, brand);
                database.send(request);
                if (request.getError() == null) {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            // The result is used only if this brand is still selected; if the user
                            // picked another brand meanwhile, this late answer is dropped so it
                            // does not mix with the newer brand's types.
                            if (brand.equals(brandList.getSelectedItem())) {
                                typeAdapter.addAll(Arrays.asList(request.getTypes()));
                            }
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            statusView.setText(request.getError());
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }, "Control Tower Load");
    }

    /**
     * Load list of models asynchronous
     *
     * @param brand brand name of the devices
     * @param type  type name of the devices
     */
    public void loadModels(final String brand, final String type) {
        getProgress().setVisibility(View.VISIBLE);
        // Only the model list is cleared; the type list stays so another type can be chosen.
        modelAdapter.clear();
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final ModelListRequest request = new ModelListRequest(database, brand, type);
                database.send(request);
                if (request.getError() == null) {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            modelAdapter.addAll(Arrays.asList(request.getModels()));
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    ThreadPool.executeOnUiThread(new TaskBase() {
                        public void execute() {
                            statusView.setText(request.getError());
                            getProgress().setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }, "Control Tower Load");
    }

    @Override
    public void onDelete() {
        // changed is set first, so any close that super.onDelete starts already sees canClose
        // return true.
        changed = true;
        super.onDelete();
    }

    /**
     * Callback that is triggered when the device configuration was parsed successfully
     *
     * @param codes parsed infrared codes
     */
    public void onCodesParsed(IrCode[] codes) {

    }

    @Override
    public DialogActivity.DialogEntry showDialog() {
        return super.showDialog();
    }

    /**
     * The dialog may close only once codes were fetched or onDelete ran; returned plays no part
     * here.
     */
    @Override
    public boolean canClose() {
        return changed;
    }
}
