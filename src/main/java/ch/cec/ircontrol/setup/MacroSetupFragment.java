/*
 * Shows two selection panels on the setup screen: one lists macros sorted by id, the other lists
 * scheduled macro tasks, and each has add, edit and delete buttons. Both lists are read from the
 * activity's store on a ThreadPool worker and then filled on the UI thread. Add and edit open an
 * editor dialog. When it closes, a new item is put into its adapter and registered with
 * SetupDataManager, a change flag is raised (8 for macros, 16 for tasks) and the matching file is
 * written. Delete first asks through a yes/no dialog, then removes the item from the manager and
 * the adapter and writes the file.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.MacroEditor;
import ch.cec.ircontrol.setup.dialogs.MacroSchedulerDialog;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Comparator;

public class MacroSetupFragment extends Fragment {

    /**
     * Set in onAttach only when the context does not implement MacroSetupHost; onCreateView, both
     * editor dialogs and both load tasks read it.
     */
    private SetupActivity           activity;
    /**
     * Set when the attaching context implements MacroSetupHost and cleared again in onDetach.
     */
    private MacroSetupHost host;

    /**
     * Marker type with no methods; onAttach only tests whether the context implements it.
     */
    public interface MacroSetupHost {}

    private RelativeLayout contentLayout;
    private RelativeLayout titleLayout;
    /**
     * Each panel shows its adapter's items; the edit and delete buttons read the panel's
     * getSelectedItem.
     */
    private SelectionPanel macroPanel;
    private SelectableArrayAdapter<Macro> macroAdapter;
    private SelectionPanel schedulerPanel;
    private SelectableArrayAdapter<ScheduledMacro> taskAdapter;
    /**
     * Only created by addAdBanner, and only when the trouble level is above zero.
     */
    private RelativeLayout adLayout;


    public MacroSetupFragment() {}

    /**
     * Persists the macro set by having SetupDataManager write the macros file; it runs after every
     * editor dismiss and every confirmed delete.
     */
    private void reloadMacros() {
        SetupDataManager.getInstance().writeMacrosFile();
    }

    /**
     * A null macro means add, so a fresh Macro marked create is used; otherwise the given one is
     * marked edit. saveMacro reads this mode back in onDismiss to choose between inserting and
     * redrawing.
     */
    public void editMacro(Macro macro) {
        SetupMode mode = SetupMode.edit;
        if (macro == null) {
            macro = new Macro();
            mode = SetupMode.create;
        }
        macro.setController(mode);
        saveMacro(macro);
    }

    /**
     * Same pattern as editMacro: null creates a new task in create mode. The mode is stored with
     * setSetup and read back in saveTask's onClose.
     */
    private void editTask(ScheduledMacro task) {
        SetupMode mode = SetupMode.edit;
        if (task == null) {
            task = new ScheduledMacro();
            mode = SetupMode.create;
        }
        task.setSetup(mode);
        saveTask(task);
    }

    /**
     * Persists the task list by having SetupDataManager write the macro tasks file.
     */
    private void reloadTasks() {
        SetupDataManager.getInstance().writeMacroTasksFile();
    }

    /**
     * Builds an anonymous YesNoDialog whose content is the question text; the actual removal
     * happens only in onYes.
     */
    private void confirmDeleteMacro(Macro macro) {
        YesNoDialog yesNoDialog = new YesNoDialog(getActivity(),
                                                  DisplayScaler.scaleValue(450),
                                                  DisplayScaler.scaleValue(170),
                                                  DisplayScaler.scaleValue(400),
                                                  DisplayScaler.scaleValue(265)) {
            @Override
            public void fillContent(RelativeLayout container, Object data) {
                // The base content is built first, and the centered question is added after it.
                super.fillContent(container, data);
                TextView yes = new TextView(container.getContext());
                // The prompt uses the type name and id of the macro passed to this method.
                String query = "Delete " + macro.getTypeName() + " " + macro.getMacroId() + "?";
                yes.setText(query);
                yes.setTextColor(Color.BLACK);
                yes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                RelativeLayout.LayoutParams yesLp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                yesLp.setMargins(DisplayScaler.scaleValue(13),
                                 DisplayScaler.scaleValue(26),
                                 DisplayScaler.scaleValue(13),
                                 0);
                yes.setLayoutParams(yesLp);
                yes.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                container.addView(yes);
            }

            @Override
            public void onYes() {
                Macro macro = (Macro) macroPanel.getSelectedItem();
                // Order of steps: drop the macro from the manager, then from the adapter, raise
                // flag 8, run the dialog's own yes handling, and only then write the file, so the
                // written file no longer holds the macro.
                SetupDataManager.getInstance().removeMacro(macro);
                macroAdapter.remove(macro);
                notifyMacrosChanged();
                super.onYes();
                reloadMacros();
            }
        };
        yesNoDialog.showDialog();
        // The title is set after showDialog.
        yesNoDialog.setTitle("Delete Macro");
    }

    private void confirmDeleteTask(ScheduledMacro task) {
        YesNoDialog yesNoDialog = new YesNoDialog(getActivity(),
                                                  DisplayScaler.scaleValue(450),
                                                  DisplayScaler.scaleValue(170),
                                                  DisplayScaler.scaleValue(400),
                                                  DisplayScaler.scaleValue(265)) {
            @Override
            public void fillContent(RelativeLayout container, Object data) {
                super.fillContent(container, data);
                TextView yes = new TextView(container.getContext());
                // The prompt shows the task type's label followed by its describe() text.
                String query = "Delete " + task.getType().getLabel() + " " + task.describe() + "?";
                yes.setText(query);
                yes.setTextColor(Color.BLACK);
                yes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                RelativeLayout.LayoutParams yesLp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                yesLp.setMargins(DisplayScaler.scaleValue(13),
                                 DisplayScaler.scaleValue(26),
                                 DisplayScaler.scaleValue(13),
                                 0);
                yes.setLayoutParams(yesLp);
                yes.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                container.addView(yes);
            }

            @Override
            public void onYes() {
                // Same order as the macro delete: manager, adapter, flag 16, dialog handling, then
                // the file write.
                SetupDataManager.getInstance().removeMacroTask(task);
                taskAdapter.remove(task);
                notifyTasksChanged();
                super.onYes();
                reloadTasks();
            }
        };
        yesNoDialog.showDialog();
        yesNoDialog.setTitle("Delete Macro");
    }

    /**
     * Flag 8 tells SetupDataManager that macros changed; it is raised on each editor dismiss and
     * each confirmed delete.
     */
    private void notifyMacrosChanged() {
        SetupDataManager.getInstance().addFlags(8);
    }


    /**
     * Opens MacroEditor on the macro; all follow-up work runs in onDismiss, which fires whether or
     * not anything changed.
     */
    private void saveMacro(final Macro macro) {
        new MacroEditor() {
            @Override
            public void onDismiss() {
                super.onDismiss();
                notifyMacrosChanged();
                // Only new macros need adding to the list. An edited macro is already in the
                // adapter, so a redraw is enough.
                if (SetupMode.create.equals(macro.getController())) {
                    SetupDataManager.getInstance().onEvent(macro);
                    // insert at the first position whose name sorts after the new one
                    int insert = -1;
                    for (int i = 0; i < macroAdapter.getCount(); i++) {
                        Macro m = macroAdapter.getItem(i);
                        // Example: with ids "Alpha" and "Gamma" and a new "beta", i=0 compares
                        // "Alpha" with "beta" (<0), i=1 compares "Gamma" with "beta" (>0), so the
                        // new macro goes in at index 1. An equal id does not count as larger, so
                        // the new macro lands after any duplicates.
                        if (m.getMacroId().compareToIgnoreCase(macro.getMacroId().toLowerCase()) > 0) {
                            insert = i;
                            macroAdapter.insert(macro, i);
                            break;
                        }
                    }
                    // insert stays -1 when no existing id sorts after the new one, including when
                    // the list is empty, so the macro is appended at the end.
                    if (insert == -1) {
                        macroAdapter.add(macro);
                    }
                }
                else {
                    macroAdapter.notifyDataSetChanged();
                }
                // The macros file is written on every dismiss, for both create and edit.
                MacroSetupFragment.this.reloadMacros();
            }
        }.show(activity, macro);
    }

    /**
     * Opens the scheduler dialog on the task; onClose uses the mode set by editTask to decide
     * between appending and redrawing.
     */
    private void saveTask(final ScheduledMacro task) {
        new MacroSchedulerDialog(task) {
            @Override
            public void onClose() {
                super.onClose();
                if (task.getSetup() == SetupMode.create) {
                    // New tasks go to the end, unsorted, unlike macros, and are registered with
                    // the manager through addMacroStep.
                    taskAdapter.add(task);
                    SetupDataManager.getInstance().addMacroStep(task);
                }
                else {
                    taskAdapter.notifyDataSetChanged();
                }
                notifyTasksChanged();
                reloadTasks();
            }
        }.show(activity);
    }

    /**
     * Flag 16 marks scheduled tasks as changed; saveTask and the confirmed task delete both raise
     * it.
     */
    private void notifyTasksChanged() {
        SetupDataManager.getInstance().addFlags(16);
    }

    private void addAdBanner() {
        // The banner exists only when the trouble level is above zero. The same test in
        // onCreateView reserves 100dp at the bottom of both lists for it.
        if (IRControlApplication.getInstance().getTroubleLevel() > 0) {
            adLayout = new RelativeLayout(contentLayout.getContext());
            RelativeLayout.LayoutParams layoutPararms =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the banner container to the bottom of contentLayout.
            layoutPararms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adLayout.setLayoutParams(layoutPararms);

            AdView adView = new AdView(titleLayout.getContext());
            adView.setAdSize(AdSize.LEADERBOARD);
            adView.setAdUnitId(
                    IRControlApplication.getInstance().getAdUnitId(IRControlApplication.AD_UNIT_ID_6));
            adLayout.addView(adView);
            adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad request carries no custom parameters; the ad unit id comes from the
            // application.
            adView.loadAd(adRequest);
            // Added after both panels, so it is contentLayout's last child and is drawn above
            // them.
            contentLayout.addView(adLayout);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context returns early and leaves activity unset. Any other context must be a
        // SetupActivity, or the cast throws ClassCastException.
        if (context instanceof MacroSetupHost) {
            host = (MacroSetupHost) context;
            return;
        }
        activity = (SetupActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_macro_setup, container, false);
        contentLayout = (RelativeLayout) view.findViewById(R.id.fragmentcontent);
        // The title layout comes from the activity, not the inflated view; its context is used for
        // both adapters and the ad view.
        titleLayout = (RelativeLayout) activity.findViewById(R.id.titlelayout);

        macroPanel = new SelectionPanel("Macros") {
            @Override
            public String getHelpUrl(String language) {
                // "de" gets the German help page; any other language, including null, gets the
                // English one.
                if ("de".equals(language)) {
                    return "http://docs.example/handbuch/macros/";
                }
                else {
                    return "http://docs.example/manual/macros/";
                }
            }

            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                // Edit and delete are enabled only while something is selected; a null selection
                // disables both.
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }
        };
        macroAdapter = new SelectableArrayAdapter<Macro>(titleLayout.getContext(),
                                                         R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent) {
                // Each row is built fresh: a 52-scaled-pixel line holding only the macro id.
                Macro macro = getItem(position);
                RelativeLayout lineView = new RelativeLayout(parent.getContext()) {
                };
                AbsListView.LayoutParams lineLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                               DisplayScaler.scaleValue(52));
                lineView.setLayoutParams(lineLp);

                TextView macroId = new TextView(lineView.getContext());
                macroId.setText(macro.getMacroId());
                macroId.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                macroId.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams macroIdLp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                macroIdLp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10), 0, 0);
                lineView.addView(macroId, macroIdLp);

                return lineView;
            }
        };
        // The macro panel is 400 scaled pixels wide and fills the height of contentLayout.
        macroPanel.build(contentLayout, DisplayScaler.scaleValue(400), RelativeLayout.LayoutParams.MATCH_PARENT);
        macroPanel.setItemAdapter(macroAdapter);
        // Leaves 100dp below the list so the bottom-aligned ad banner does not cover it.
        if (IRControlApplication.getInstance().getTroubleLevel() > 0) {
            RelativeLayout.LayoutParams listLp = (RelativeLayout.LayoutParams) macroPanel.getContainer()
                                                                                        .getLayoutParams();
            listLp.bottomMargin = (int) DisplayScaler.dpToPx(100);
        }
        macroPanel.getAddButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                editMacro(null);
            }
        });
        macroPanel.getEditButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                Macro macro = (Macro) macroPanel.getSelectedItem();
                editMacro(macro);
            }
        });
        macroPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                Macro macro = (Macro) macroPanel.getSelectedItem();
                confirmDeleteMacro(macro);
            }
        });
        // The store is read on a worker thread, and the adapter is changed only inside
        // runOnUiThread, since list adapters must be changed on the UI thread.
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final Macro[] macros = MacroSetupFragment.this.activity.getStore().getMacros();
                // Sorting a copy leaves the order of the store's own array unchanged.
                final Macro[] sortedMacros = Arrays.copyOf(macros, macros.length);
                Arrays.sort(sortedMacros, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Macro m1 = (Macro) o1;
                        Macro m2 = (Macro) o2;

                        // Case-insensitive order by id, the same rule saveMacro uses for
                        // inserting, so the list stays sorted after creates.
                        return m1.getMacroId().compareToIgnoreCase(m2.getMacroId());
                    }
                });
                MacroSetupFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        macroAdapter.clear();
                        macroAdapter.addAll(sortedMacros);
                        // list the macro currently being recorded even if it is not stored yet
                        if (MacroRecorder.getInstance().isRecording()) {
                            Macro[] startables = SetupDataManager.getInstance().getMacros();
                            boolean exists = false;
                            Macro rec = MacroRecorder.getInstance().getMacro();
                            // Compares the recorded macro with SetupDataManager's macros using
                            // equals. If none matches, the recording is appended unsorted at the
                            // end and registered through onEvent.
                            for(Macro m:startables)
                                if(m.equals(rec)) {
                                    exists = true;
                                    break;
                                }
                            if(!exists) {
                                macroAdapter.add(rec);
                                SetupDataManager.getInstance().onEvent(rec);
                            }
                        }
                    }
                });
            }
        }, "Macro Setup Load");

        schedulerPanel = new SelectionPanel("Macro Scheduler") {
            @Override
            public String getHelpUrl(String language) {
                // Same language choice as the macro panel: "de" gets the German page, anything
                // else the English one.
                if ("de".equals(language)) {
                    return "http://docs.example/handbuch/macro-planer/";
                }
                else {
                    return "http://docs.example/manual/macros/macro_scheduler/";
                }
            }

            @Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                getEditButton().setEnabled(item != null);
                getDeleteButton().setEnabled(item != null);
            }
        };
        taskAdapter = new SelectableArrayAdapter<ScheduledMacro>(titleLayout.getContext(), R.layout.listitem) {
            @Override
            public View createView(int position, ViewGroup parent) {
                // Rows are 70 scaled pixels high, with two lines: type label and macro name on
                // top, description and range below. The second column starts 200 scaled pixels in.
                ScheduledMacro stepItem = getItem(position);
                RelativeLayout lineView = new RelativeLayout(parent.getContext()) {
                };
                AbsListView.LayoutParams lineLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                               DisplayScaler.scaleValue(70));
                lineView.setLayoutParams(lineLp);

                TextView taskType = new TextView(lineView.getContext());
                taskType.setText(stepItem.getType().getLabel());
                taskType.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                taskType.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams taskTypeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
                taskTypeLp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(6), 0, 0);
                lineView.addView(taskType, taskTypeLp);

                TextView macroName = new TextView(lineView.getContext());
                macroName.setText(stepItem.getMacro());
                macroName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                macroName.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams macroNameLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
                macroNameLp.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(6), 0, 0);
                lineView.addView(macroName, macroNameLp);

                TextView taskDesc = new TextView(lineView.getContext());
                taskDesc.setText(stepItem.describe());
                taskDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                taskDesc.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams taskDescLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
                taskDescLp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(36), 0,
                                      0);
                lineView.addView(taskDesc, taskDescLp);

                TextView taskRange = new TextView(lineView.getContext());
                taskRange.setText(stepItem.describeRange());
                taskRange.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                taskRange.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams taskRangeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
                taskRangeLp.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(36), 0,
                                       0);
                lineView.addView(taskRange, taskRangeLp);

                return lineView;
            }
        };
        schedulerPanel.buildWithMargins(contentLayout, DisplayScaler.scaleValue(425),
                                        DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(500),
                                        RelativeLayout.LayoutParams.MATCH_PARENT, true);
        schedulerPanel.setItemAdapter(taskAdapter);
        // Same 100dp bottom reserve as the macro list, under the same trouble-level condition.
        if (IRControlApplication.getInstance().getTroubleLevel() > 0) {
            RelativeLayout.LayoutParams listLp = (RelativeLayout.LayoutParams) schedulerPanel.getContainer()
                                                                                             .getLayoutParams();
            listLp.bottomMargin = (int) DisplayScaler.dpToPx(100);
        }
        schedulerPanel.getAddButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                editTask(null);
            }
        });
        schedulerPanel.getEditButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                ScheduledMacro item = (ScheduledMacro) schedulerPanel.getSelectedItem();
                editTask(item);
            }
        });
        schedulerPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                ScheduledMacro item = (ScheduledMacro) schedulerPanel.getSelectedItem();
                confirmDeleteTask(item);
            }
        });
        // Tasks are shown in the store's order, unsorted. The same worker-then-UI-thread split is
        // used as for macros.
        ThreadPool.execute(new TaskBase() {
            @Override
            public void execute() {
                final ScheduledMacro[] tasks = MacroSetupFragment.this.activity.getStore().getMacroTasks();
                MacroSetupFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskAdapter.clear();
                        taskAdapter.addAll(tasks);
                    }
                });
            }
        }, "MacroTask Setup Load");
        addAdBanner();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only host is cleared here; activity keeps its reference.
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
