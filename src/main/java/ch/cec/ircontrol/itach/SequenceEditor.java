/*
 * Builds the form for a SequenceCommand: a multi-line text field for the sequence and a selectable
 * list of response handlers with add, edit and delete buttons. populate fills the list with copies
 * of the command's handlers. Dialog edits and deletions therefore touch only those copies until
 * onConfirm writes the text and the whole list back to the command. bind must run before populate
 * because it creates the text field and the adapter that populate fills. The command id comes from
 * the base CommandEditor, whose getInputText also names the commands built by
 * createSequenceCommand.
 */
package ch.cec.ircontrol.itach;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ResponseEventDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;
import java.util.List;

public class SequenceEditor extends CommandEditor
{
    /**
     * responseList shows the items of commandAdapter, and while the form is open the adapter, not
     * the command, holds the working list.
     */
    protected SelectionPanel responseList;
    protected EditText sequenceText;
    /**
     * sequenceName only mirrors the text that was last loaded or confirmed.
     */
    private String sequenceName;
    private SequenceCommand gcCommand;
    private FormBuilder formBuilder;
    private SelectableArrayAdapter<ResponseHandler> commandAdapter;

    public SequenceEditor(SequenceCommand command)
    {
        super(command);
        this.gcCommand = command;
    }

    @Override
    public void onConfirm()
    {
        super.onConfirm();

        // Replaces the command's handlers with the adapter's contents in list order, so emptying
        // the list clears them.
        this.sequenceName = this.sequenceText.getText().toString();
        this.gcCommand.setSequence(this.sequenceName);
        List<ResponseHandler> lst = new ArrayList();
        for (int ii = 0; ii < this.commandAdapter.getCount(); ii++)
        {
            ResponseHandler rh = this.commandAdapter.getItem(ii);
            lst.add(rh);
        }
        this.gcCommand.setResponseHandlers(lst.toArray(new ResponseHandler[lst.size()]));
    }
    
    @Override
    public void bind(FormBuilder container)
    {
        this.formBuilder = container;
        super.bind(container);
        // Sets three scaled column widths: 133, 365 and 40.
        container.setColumnWidths(new int[] { DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(365), DisplayScaler.scaleValue(40) });

        container.addLabel("Sequence");
        
        this.sequenceText = container.addEditText(FormBuilder.FieldType.text);
        // Allows multi-line input with no enter action and no suggestions. The field is six lines
        // in a scaled 130-pixel box that scrolls inside itself and places text at the top.
        this.sequenceText.setSingleLine(false);
        this.sequenceText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        this.sequenceText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.sequenceText.setLines(6);
        this.sequenceText.setVerticalScrollBarEnabled(true);
        this.sequenceText.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.sequenceText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        this.sequenceText.getLayoutParams().height = DisplayScaler.scaleValue(130);
        this.sequenceText.setGravity(Gravity.TOP);
        
        // The anonymous subclass enables edit and delete only while an item is selected, because
        // both click handlers read the selection.
        this.responseList = new SelectionPanel("Response Events")
        {
            @Override
            public void onItemSelected(Object item)
            {
                super.onItemSelected(item);
                SequenceEditor.this.responseList.getEditButton().setEnabled(item != null);
                SequenceEditor.this.responseList.getDeleteButton().setEnabled(item != null);
            }
        };

        // Placed by hand below the sequence box: at the scaled start offset, at the top offset
        // plus scaled 140, 500 wide and 260 high.
        this.responseList.buildWithMargins(container.getContainer(), DisplayScaler.scaleValue(container.getStartOffset()), container.getTopOffset() + DisplayScaler.scaleValue(20 + 120), DisplayScaler.scaleValue(500),
                DisplayScaler.scaleValue(260), true);

        this.responseList.getAddButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                // A new handler comes from a fresh SequenceCommand built from the current id and
                // sequence text, not from gcCommand. It joins the list only when the dialog is
                // confirmed.
                final ResponseHandler handler = SequenceEditor.this.createSequenceCommand().newResponseHandler();
                Activity activity = IRControlApplication.getCurrentActivity();
                ResponseEventDialog dialog = new ResponseEventDialog(activity)
                {
                    @Override
                    public void onConfirm()
                    {
                        super.onConfirm();
                        // commandAdapter is read at click time, after bind has assigned it further
                        // down.
                        SequenceEditor.this.commandAdapter.add(handler);
                    }
                };
                dialog.showAsDialog(handler);
            }
        });
        this.responseList.getEditButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                final ResponseHandler handler = (ResponseHandler)SequenceEditor.this.responseList.getSelectedItem();
                // The handler's command receives the unsaved sequence text first, so the dialog
                // works with what is typed right now.
                SequenceCommand gcCommand = ((SequenceCommand)handler.getCommand());
                gcCommand.setSequence(sequenceText.getText().toString());
                Activity activity = IRControlApplication.getCurrentActivity();
                ResponseEventDialog dialog = new ResponseEventDialog(activity)
                {
                    @Override
                    public void onConfirm()
                    {
                        super.onConfirm();
                        // The handler was changed in place, so the adapter only needs to redraw
                        // the list.
                        SequenceEditor.this.commandAdapter.notifyDataSetInvalidated();
                    }
                };
                dialog.showAsDialog(handler);
            }
        });
        this.responseList.getDeleteButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                final ResponseHandler handler = (ResponseHandler)SequenceEditor.this.responseList.getSelectedItem();
                Activity activity = IRControlApplication.getCurrentActivity();
                YesNoDialog deleteDialog = new YesNoDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(250))
                {
                    @Override
                    public void fillContent(RelativeLayout panel, Object tag)
                    {
                        super.fillContent(panel, tag);
                        String expression = handler.getExpression();
                        // Shows at most the first 20 characters of the expression, so a
                        // 30-character expression is cut to its first 20.
                        String expr = "Delete Evenet " + (expression.length() > 20 ? expression.substring(0, 20) : expression) + " ?";
                        TextView textview = new TextView(panel.getContext());
                        textview.setText(expr);
                        textview.setTextColor(Color.BLACK);
                        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(20));
                        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        textViewParams.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                        textview.setLayoutParams(textViewParams);
                        textview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        panel.addView(textview);
                    }
                    @Override
                    public void onYes()
                    {
                        super.onYes();
                        // Removes the handler from the adapter only, so the command keeps its own
                        // handlers until onConfirm.
                        SequenceEditor.this.commandAdapter.remove(handler);
                    }
                };
                deleteDialog.showDialog();
                deleteDialog.setTitle("Delete Response Event");
            }
        });

        // Each row is a scaled 40-pixel panel that shows the handler's expression in black text
        // sized from scaled 18.
        this.commandAdapter = new SelectableArrayAdapter<ResponseHandler>(container.getContainer().getContext(), R.drawable.listitem)
        {
            @Override
            public View createView(int position, ViewGroup parent)
            {
                ResponseHandler item = this.getItem(position);
                RelativeLayout panel = new RelativeLayout(parent.getContext());
                AbsListView.LayoutParams panelParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40));
                panel.setLayoutParams(panelParams);
                TextView view = new TextView(panel.getContext());
                view.setText(item.getExpression());
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
                view.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                viewParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
                view.setLayoutParams(viewParams);
                panel.addView(view);
                return panel;
            }
        };

        this.responseList.setItemAdapter(this.commandAdapter);
    }

    @Override
    public void populate()
    {
        super.populate();
        this.sequenceName = this.gcCommand.getSequence();
        this.sequenceText.setText(this.sequenceName);
        ResponseHandler[] handlers = this.gcCommand.getSequences();
        for (ResponseHandler handler : handlers)
        {
            // Handlers are copied and bound to gcCommand, so dialog edits leave the command's own
            // handler objects untouched until onConfirm.
            ResponseHandler copy = handler.copy();
            copy.setCommand(this.gcCommand);
            this.commandAdapter.add(copy);
        }
    }

    @Override
    public boolean isInputValid()
    {
        // An empty sequence fails only while the text field is enabled.
        if (StringUtils.isEmpty(this.sequenceText.getText().toString()) && this.sequenceText.isEnabled())
            return false;
        return super.isInputValid();
    }

    public SequenceCommand createSequenceCommand()
    {
        Device2 remote = this.gcCommand.getRemote();
        // Builds a new command for the same remote, separate from gcCommand, and createCommand
        // returns this same result.
        SequenceCommand gcCommand = new SequenceCommand(remote);
        gcCommand.setCommandId(this.getInputText());
        gcCommand.setSequence(this.sequenceText.getText().toString());
        return gcCommand;
    }

    @Override public Command createCommand()
    {
        return this.createSequenceCommand();
    }

}
