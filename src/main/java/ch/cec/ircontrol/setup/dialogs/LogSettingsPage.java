/*
 * Edits log settings in a dialog. These cover the write filter (minimum level, maximum line count,
 * console output) and an optional view filter that pairs chosen log categories with a level each.
 * fillContent builds two FormBuilder grids inside a scroll pane, fills them from LogWriter and the
 * saved preferences, and routes every form change to updateOkButton. updateOkButton keeps checkbox
 * and selector enablement consistent and decides whether OK is enabled. onConfirm pushes the write
 * settings to LogWriter, saves them to the IRControlSettings preferences, and then either saves
 * the view filter and applies it on a pool thread or clears it.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.LogWriter;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

public class LogSettingsPage {

	private DialogView dialog;
	private ComboBox logLevelSelector;
	private CheckableButton consoleCheckBox;
	private EditText maxLinesField;
	private CheckableButton viewFilterCheckBox;
	/**
	 * categoryChecks, levelSelectors and categories are filled together in fillContent, one entry
	 * per category row in label order; updateOkButton and onConfirm rely on the same index meaning
	 * the same row in all three.
	 */
	private ArrayList<CheckableButton> categoryChecks = new ArrayList<>();
	private ArrayList<ComboBox> levelSelectors = new ArrayList<>();
	private ArrayList<LogCategory> categories = new ArrayList<>();
	/**
	 * Re-entry guard for updateOkButton, because changing checkboxes and selectors there can fire
	 * the form's change listener, which calls updateOkButton again.
	 */
	private boolean updating = false;
	/**
	 * Returned by canClose; set to false when the view filter is applied in the background.
	 */
	private boolean valid = true;
	
	final void updateOkButton() {
		if (updating)
			return;
		updating = true;
		boolean anySelected = false;
		// With the view filter on, a disabled checkbox is first enabled and counts as a selection,
		// and a checked one gets its level selector enabled and reset to the first level if it was
		// off. Every other row has its selector disabled and cleared. With the filter off, the
		// checkboxes are also unchecked and disabled.
		for (int i=0; i<categoryChecks.size(); i++) {
			CheckableButton chk = categoryChecks.get(i);
			ComboBox sldr = levelSelectors.get(i);
			if (viewFilterCheckBox.isChecked()) {
				if (!chk.isEnabled()) {
					chk.setEnabled(true);
					anySelected = true;
					continue;
				}
				if (chk.isChecked()) {
					if (!sldr.isEnabled()) {
						sldr.setEnabled(true);
						sldr.setSelectedIndex(0);
					}
					anySelected = true;
					continue;
				}
			} else {
				chk.setEnabled(false);
				chk.setChecked(false);
			}
			sldr.setEnabled(false);
			sldr.setSelectedItem(null);
		}
		// OK stays disabled when the view filter is on with nothing counted as selected, or when
		// the line count field is empty, which also keeps the parseInt calls in onConfirm from
		// receiving empty text.
		if ((viewFilterCheckBox.isChecked() && !anySelected) || maxLinesField.getText().length()==0) {
			dialog.getOkButton().setEnabled(false);
		} else {
			dialog.getOkButton().setEnabled(true);
		}
		updating = false;
	}
	
	public void show(Activity activity) {
		dialog = new DialogView(activity, DisplayScaler.scaleValue(350), DisplayScaler.scaleValue(75),
				DisplayScaler.scaleValue(540), DisplayScaler.scaleValue(660)) {
			
			@Override
			public void fillContent(final RelativeLayout area, Object data) {
				// The form sits in a scroll pane because one row is added per category, which can
				// exceed the dialog's height.
				ScrollView scrollPane = new ScrollView(area.getContext());
				scrollPane.setScrollbarFadingEnabled(false);
				RelativeLayout.LayoutParams paneParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paneParams.setMargins(0, 0, 0, DisplayScaler.scaleValue(20));
				scrollPane.setLayoutParams(paneParams);
				area.addView(scrollPane);
				RelativeLayout formArea = new RelativeLayout(area.getContext());
				scrollPane.addView(formArea);
				FormBuilder form = new FormBuilder(formArea, 2);
				form.setTopOffset(DisplayScaler.scaleValue(13));
				form.setStartOffset(DisplayScaler.scaleValue(20));
				form.setColumnWidths(new int[] {DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(150)});
				form.setTextSize(DisplayScaler.toScaledFloat(24));
				form.addLabel("Write Filter");
				form.newRow();
				form.setTextSize(DisplayScaler.toScaledFloat(16));
				form.addLabel("Log Level");
				logLevelSelector = form.addSlider();
				logLevelSelector.setInput(LogWriter.LEVEL_NAMES);
				// Stored levels are 1-based while selector indices are 0-based, hence minus 1 here
				// and plus 1 in onConfirm.
				logLevelSelector.setSelectedIndex(LogWriter.getMinLevel()-1);
				form.newRow();
				form.addLabel("Max. No of Lines");
				maxLinesField = form.addEditText(FieldType.number);
				maxLinesField.setText(Integer.toString(LogWriter.getMaxLines()));
				form.newRow();
				form.addLabel("Console Output");
				consoleCheckBox = form.addCheckBox();
				consoleCheckBox.setChecked(LogWriter.isConsoleLogEnabled());
				form.newRow();
				form.addVerticalSpace(DisplayScaler.scaleValue(15));
				form.setTextSize(DisplayScaler.toScaledFloat(24));
				form.addLabel("View Filter");
				viewFilterCheckBox = form.addCheckBox();
				form.newRow();
				form.addVerticalSpace(DisplayScaler.scaleValue(10));
				form.setValidatable(new Validatable() {
					
					@Override
					public boolean isInputValid() {
						return true;
					}
				});
				form.setOnChangeListener(new OnChangeListener() {
					
					@Override
					public void onChange(Validatable obj, boolean data) {
						updateOkButton();
					}
				});
				// The second grid starts where the first ended and holds one row per category:
				// label, checkbox and level selector.
				FormBuilder levelForm = new FormBuilder(formArea, 3);
				levelForm.setTopOffset(form.getTopOffset());
				levelForm.setStartOffset(DisplayScaler.scaleValue(20));
				levelForm.setColumnWidths(new int[] {
						DisplayScaler.scaleValue(200),
						DisplayScaler.scaleValue(50),
						DisplayScaler.scaleValue(150) });
				levelForm.setTextSize(DisplayScaler.toScaledFloat(16));
				for (LogCategory c : LogCategory.valuesSortedByLabel()) {
					levelForm.addLabel(c.getLabel());
					CheckableButton checkBox = levelForm.addCheckBox();
					ComboBox levelSelector = levelForm.addSlider();
					levelSelector.setInput(LogWriter.LEVEL_NAMES);
					levelForm.newRow();
					categories.add(c);
					categoryChecks.add(checkBox);
					levelSelectors.add(levelSelector);
				}
				levelForm.setValidatable(new Validatable() {
					
					@Override
					public boolean isInputValid() {
						return true;
					}
				});
				levelForm.setOnChangeListener(new OnChangeListener() {
					
					@Override
					public void onChange(Validatable obj, boolean data) {
						updateOkButton();
					}
				});
				// Restores the saved view filter from two comma lists of equal length, where
				// position j pairs a category code with its 1-based level. Example: "3,7" and
				// "2,4" check the categories with codes 3 and 7 and select indices 1 and 3. Lists
				// of different lengths are ignored.
				SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
				String catFltr = settings.getString("LogCategoryFilter", null);
				String lvlFltr = settings.getString("LogLevelFilter", null);
				if (catFltr != null && lvlFltr != null) {
					String[] cats = catFltr.split(",");
					String[] lvls = lvlFltr.split(",");
					if (cats.length == lvls.length) {
						viewFilterCheckBox.setChecked(true);
						for (int i=0; i<categoryChecks.size(); i++) {
							LogCategory c = categories.get(i);
							for (int j=0; j<cats.length; j++) {
								if (c.getCode() == Integer.parseInt(cats[j])) {
									categoryChecks.get(i).setChecked(true);
									levelSelectors.get(i).setEnabled(true);
									levelSelectors.get(i).setSelectedIndex(Integer.parseInt(lvls[j])-1);
								}
							}
						}
					}
				}
				// Run once so enablement and the OK button match the restored state.
				updateOkButton();
			}
			
			@Override
			public void onConfirm() {
				super.onConfirm();
				// LogWriter receives the entered line count as it is; only the stored value is
				// clamped below.
				LogWriter.setMinLevel(logLevelSelector.getSelectedNdx()+1);
				LogWriter.setConsoleLog(consoleCheckBox.isChecked());
				LogWriter.setMaxLines(Integer.parseInt(maxLinesField.getText().toString()));
				SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("LogLevel", logLevelSelector.getSelectedNdx()+1);
				editor.putBoolean("WriteConsoleLog", consoleCheckBox.isChecked());
				int maxLines = Integer.parseInt(maxLinesField.getText().toString());
				// The stored count is clamped to 2000 to 200000, so 500 is saved as 2000 and
				// 300000 as 200000.
				if (maxLines < 2000) {
					maxLines = 2000;
				}
				if (maxLines > 200000) {
					maxLines = 200000;
				}
				editor.putInt("LogMaxNoLines", maxLines);
				editor.commit();
				if (viewFilterCheckBox.isChecked()) { // apply filter for displaying Log elements
					final ArrayList<LogCategory> selectedCategories = new ArrayList<>();
					final ArrayList<Integer> selectedLevels = new ArrayList<>();
					for (int i=0; i<categoryChecks.size(); i++) {
						if (categoryChecks.get(i).isChecked()) {
							selectedCategories.add(categories.get(i));
							selectedLevels.add(levelSelectors.get(i).getSelectedNdx()+1);
						}
					}
					// When no category is checked, the saved filter preferences keep their
					// previous values and nothing is applied.
					if (selectedCategories.size() == 0) {
						return; // no filter selected: cannot apply
					}
					// Builds the comma lists in row order in the format that fillContent parses
					// back when the dialog is next opened.
					String catFltr = "";
					for (LogCategory c : selectedCategories) {
						if (catFltr.length() > 0) {
							catFltr += ",";
						}
						catFltr += c.getCode();
					}
					String lvlFltr = "";
					for (int l : selectedLevels) {
						if (lvlFltr.length() > 0) {
							lvlFltr += ",";
						}
						lvlFltr += Integer.toString(l);
					}
					editor = settings.edit();
					editor.putString("LogCategoryFilter", catFltr);
					editor.putString("LogLevelFilter", lvlFltr);
					editor.commit();
					// While the pool task runs, canClose returns false and the progress indicator
					// shows; the task calls close once applyFilters returns.
					valid = false;
					getProgress().setVisibility(View.VISIBLE);
					ThreadPool.execute(new TaskBase() {
						
						@Override
						public void execute() {
							applyFilters(selectedCategories.toArray(new LogCategory[selectedCategories.size()]),
									selectedLevels.toArray(new Integer[selectedCategories.size()]));
							close();
						}
					}, "Apply Logfilter");
				} else {
					editor = settings.edit();
					editor.remove("LogCategoryFilter");
					editor.remove("LogLevelFilter");
					editor.commit();
					// With the view filter off, applyFilters runs on the calling thread with null
					// for both arrays.
					applyFilters(null, null);
				}
			}
			
			@Override
			public boolean canClose() {
				return valid;
			}
		};
		// Enabled before showing; the updateOkButton call at the end of fillContent may disable it
		// again.
		dialog.getOkButton().setEnabled(true);
		dialog.showDialog();
		dialog.setTitle("Configuration PowerLog");
	}
	
	/**
	 * Takes parallel arrays in which categories[i] is paired with the 1-based level levels[i];
	 * onConfirm passes null for both when the view filter is off.
	 */
	public void applyFilters(LogCategory[] categories, Integer[] levels) {
		
	}
}
