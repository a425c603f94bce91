/*
 * Singleton that records copies of supported actions while a macro is being recorded, and then
 * appends them to the stored macro. start sets the target macro and clears earlier actions,
 * recordAction collects copies, and showStopButton shows a stop button in the setup activity or a
 * blinking indicator on a control page. The stop button calls generateActions, which switches to
 * the macros tab and polls SetupDataManager until the macro appears. It then appends the actions,
 * opens the editor, stops recording and removes the button. The recording flag is shared with the
 * indicator's blink thread, which exits once it turns false.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.util.ArrayList;

public class MacroRecorder
{
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static MacroRecorder instance;

    /**
     * Target of the current or last recording. stop does not clear it, so isRecordingMacro still
     * matches it after recording ends.
     */
    private Macro macro;
    private boolean recording = false;
    private ArrayList<Action> recordedActions = new ArrayList<>();
    private ShiftImageButton recordIcon;

    /**
     * Blinking record icon for control pages. Its thread toggles the drawable through view posts
     * and removes the icon when the loop ends.
     */
    private class RecordIndicator
    {
        private ImageButton iconButton;
        private boolean iconOn;
        private ThreadPool.DedicatedThread blinkThread;

        public void showRecordIcon(final Activity activity)
        {
            // Nothing is shown unless a recording is active.
            if(recording)
            {
                RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.titlelayout);
                iconButton = new ImageButton(parent.getContext());
                iconButton.setBackgroundResource(R.drawable.rec_on);
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
                rl.setMargins(0, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(100), 10);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iconButton.setLayoutParams(rl);


                parent.addView(iconButton);

                iconButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    { }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                        // Interrupting only wakes the thread early from its sleep. The loop ends
                        // once the activity is destroyed or recording stops.
                        blinkThread.interrupt();
                    }
                });

                iconOn = false;
                blinkThread = ThreadPool.createDedicatedThread("Macro Recorder Icon Thread");
                blinkThread.runTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Blink the record icon once a second while recording
                        while (!activity.isDestroyed() && MacroRecorder.getInstance().isRecording())
                        {
                            if (iconOn)
                            {
                                iconButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iconButton.setBackgroundResource(R.drawable.rec_on);
                                    }
                                });
                            }
                            else
                            {
                                iconButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iconButton.setBackgroundResource(R.drawable.rec_off);
                                    }
                                });
                            }
                            iconOn = !iconOn;
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (Exception e)
                            { }
                        }
                        // Removal is posted to the UI thread because the view hierarchy may only
                        // be changed there.
                        if(iconButton.getParent() != null)
                        {
                            iconButton.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((ViewGroup) iconButton.getParent()).removeView(iconButton);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public static MacroRecorder getInstance()
    {
        if(instance == null)
        {
            instance = new MacroRecorder();
        }
        return instance;
    }

    /**
     * Runs when the stop button is pressed, and only while a SetupActivity is current. The macros
     * tab must be showing because the editor is opened through MacroSetupFragment.
     */
    private void generateActions()
    {
        final Activity activity = IRControlApplication.getCurrentActivity();
        if(activity instanceof SetupActivity)
        {
            SetupActivity setupActivity = (SetupActivity)activity;
            Fragment obj = setupActivity.getCurrentFragment();
            final MacroSetupFragment fragment;
            if(obj instanceof MacroSetupFragment)
            {
                fragment = (MacroSetupFragment)obj;
            }
            else
            {
                // After selecting the macros tab, the current fragment is cast directly to
                // MacroSetupFragment.
                setupActivity.selectMacrosTab();
                fragment = (MacroSetupFragment)setupActivity.getCurrentFragment();
            }
            // Executes pending fragment transactions right away, so the fragment from a tab switch
            // is in place before editMacro is called later.
            fragment.getFragmentManager().executePendingTransactions();

            ThreadPool.execute(new TaskBase()
                               {
                                   @Override
                                   public void execute() throws InterruptedException
                                   {
                                       // Wait up to 20 x 200 ms for the macro to appear in the setup data
                                       Macro persistedMacro = null;
                                       int cnt = 0;
                                       // Polls the saved macros at most 20 times, 200 ms apart,
                                       // for up to 4 seconds, using equals to match the recorded
                                       // macro.
                                       while(persistedMacro == null && cnt < 20)
                                       {
                                           for (Macro macro : SetupDataManager.getInstance().getMacros())
                                           {
                                               if(macro.equals(MacroRecorder.this.macro))
                                               {
                                                   persistedMacro = macro;
                                                   break;
                                               }
                                           }

                                           if(persistedMacro == null)
                                           {
                                               Thread.sleep(200);
                                               cnt++;
                                           }
                                       }

                                       // If the macro never appears, nothing is appended, and
                                       // recording and the collected actions are left as they
                                       // were.
                                       if(persistedMacro == null)
                                       {
                                           return;
                                       }

                                       for(Action action : recordedActions)
                                       {
                                           persistedMacro.addAction(action);
                                       }
                                       final Macro fpersistedMacro = persistedMacro;
                                       activity.runOnUiThread(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               // stop must run before hideStopButton, because
                                               // hideStopButton removes the button only when
                                               // recording is false.
                                               fragment.editMacro(fpersistedMacro);
                                               recordedActions.clear();
                                               MacroRecorder.this.stop();
                                               MacroRecorder.this.hideStopButton(activity);
                                           }
                                       });
                                   }
                               },
                    "Macro Recorder Action Generator");

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                }
            });
        }
    }

    /**
     * In the setup activity, a stop button goes into the title layout and triggers
     * generateActions. On a TabControlpageActivity, only the blinking indicator is shown. Nothing
     * happens when not recording.
     */
    public void showStopButton(Activity activity)
    {
        if(activity instanceof SetupActivity)
        {
            if(recording)
            {
                RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.titlelayout);
                recordIcon = new ShiftImageButton(parent.getContext());
                recordIcon.setImageResource(R.drawable.rec_stop);
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(53), DisplayScaler.scaleValue(53));
                rl.setMargins(0, DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(100), 10);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                recordIcon.setLayoutParams(rl);
                parent.addView(recordIcon);

                recordIcon.setOnClickListener(new DebouncedClickListener()
                {
                    @Override
                    public void onSingleClick(View view)
                    {
                        generateActions();
                    }
                });
            }
        }
        else if (activity instanceof TabControlpageActivity)
        {
            if (recording)
            {
                RecordIndicator indicator = new RecordIndicator();
                indicator.showRecordIcon(activity);
            }
        }
    }

    /**
     * Keeps the result of copy(), not the given action, and ignores actions that are unsupported
     * or arrive while not recording.
     */
    public void recordAction(Action action)
    {
        if(recording && action.isSupported())
        {
            recordedActions.add(action.copy());
        }
    }

    /**
     * A second start while recording logs an error and returns without changing the target macro
     * or the collected actions.
     */
    public void start(Macro macro)
    {
        if(recording)
        {
            Log.logError("MacroRecroder is already running for macro" + this.macro.getMacroId(), LogCategory.CORE);
            return;
        }
        this.macro = macro;
        recordedActions.clear();
        recording = true;
    }

    /**
     * Removes the stop button only after recording has stopped. The reference is kept, so a later
     * call looks up the title layout again.
     */
    public void hideStopButton(Activity activity)
    {
        if (recordIcon != null && !recording)
        {
            RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.titlelayout);
            parent.removeView(recordIcon);
        }
    }

    public void stop()
    {
        recording = false;
    }

    /**
     * Compares with equals against the last started macro, even after stop.
     */
    public boolean isRecordingMacro(Macro macro)
    {
        return macro.equals(this.macro);
    }

    public Macro getMacro()
    {
        return macro;
    }

    /**
     * Returns a new array, so the caller cannot change the recorded list through it.
     */
    public Action[] getRecordedActions()
    {
        return recordedActions.toArray(new Action[recordedActions.size()]);
    }

    public boolean isRecording()
    {
        return recording;
    }
}
