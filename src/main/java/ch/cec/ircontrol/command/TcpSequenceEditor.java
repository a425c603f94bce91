/*
 * Editor for a TCP sequence that shows its steps as a list and lets the user add, edit and delete
 * them through dialogs. populate fills the list with duplicates of the model's steps, so all
 * editing works on those copies. The add and edit dialogs work on steps taken from buildModel, a
 * throwaway sequence rebuilt from the list, and copy the result back only when confirmed.
 * onConfirm then writes the list, in row order, into the edited sequence.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TcpDeviceGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.LearnDialog;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.widget.DisplayScaler;

public class TcpSequenceEditor extends CommandEditor
{

    public TcpSequenceEditor(TcpSequence model)
    {
        super(model);
    }

    /**
     * Holds the working copies of the steps; its row order is the step order saved on confirm.
     */
    private SelectableArrayAdapter<TcpCommand> adapter;
    private ListPanel list;

    @Override
    public void onConfirm()
    {
        super.onConfirm();
        TcpSequence sequence = (TcpSequence)getModel();
        // Every row is written back, so additions and deletions made in the list reach the model
        // only here.
        TcpCommand[] commands = new TcpCommand[adapter.getCount()];
        for (int i=0; i<commands.length; i++)
        {
            commands[i] = adapter.getItem(i);
        }
        sequence.setCommands(commands);

    }

    @Override
    public void bind(FormBuilder form)
    {
        super.bind(form);

        adapter = new SelectableArrayAdapter<TcpCommand>(form.getContainer().getContext(), R.layout.listitem)
        {
            @Override
            public View createView(int pos, ViewGroup parent)
            {
                TcpCommand cmd = getItem(pos);
                RelativeLayout row = new RelativeLayout(parent.getContext());
                AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40));
                row.setLayoutParams(rowParams);

                TextView opView = new TextView(row.getContext());

                // The row shows the operation name at the left, or nothing when no operation is
                // set, and the sequence text starting 240 scaled units in.
                opView.setText(cmd.getOperation() != null ? cmd.getOperation().name() : "");
                opView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat(16));
                opView.setTextColor(Color.BLACK);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), 0, 0);
                opView.setLayoutParams(rlp);
                row.addView(opView);

                TextView seqView = new TextView(row.getContext());
                seqView.setText(cmd.getSequence());
                seqView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat(16));
                seqView.setTextColor(Color.BLACK);
                // One line with an end ellipsis keeps long sequence text inside the fixed 40-unit
                // row height.
                seqView.setLines(1);
                seqView.setEllipsize(TextUtils.TruncateAt.END);
                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp2.setMargins(DisplayScaler.scaleValue(240), DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), 0);
                seqView.setLayoutParams(rlp2);
                row.addView(seqView);

                return row;
            }
        };

        list = new ListPanel("TCP Steps")
        {
            @Override
            public void onSelectionChanged(Object selection)
            {
                super.onSelectionChanged(selection);
                // Edit and delete act on the selected row, so they are enabled only while a row is
                // selected.
                getEditButton().setEnabled(selection != null);
                getDeleteButton().setEnabled(selection != null);
            }
        };
        list.setAdapter(adapter);
        int l = DisplayScaler.scaleValue(13);
        // The top offset is read after super.bind has added the base fields, and a 10-unit gap is
        // added below them.
        int t = form.getTopOffset() + DisplayScaler.scaleValue(10);
        list.attachTo(form.getContainer(), l, t, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        list.getAddButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                final Activity activity = IRControlApplication.getCurrentActivity();

                // The cast assumes the sequence's device is a TcpDeviceGateway; any other device
                // type throws ClassCastException here.
                final TcpDeviceGateway deviceGateway = (TcpDeviceGateway) ((TcpSequence) getModel()).getRemote();
                String id = deviceGateway.getGatewayId();
                // The gateway is looked up by the device's gateway id; a null result means no
                // dialog is shown and nothing is added.
                TcpGateway tcpGateway = ControlRegistry.getInstance().findGatewayOfType(id, TcpGateway.class);
                // cmd is the row to be added and is owned by the edited sequence; command is the
                // copy the dialog edits and is owned by the buildModel snapshot.
                final TcpCommand cmd = new TcpCommand(deviceGateway, (TcpSequence) getModel());
                TcpSequence model = buildModel();
                final TcpCommand command = new TcpCommand(deviceGateway, model);
                LearnDialog dialog = new LearnDialog()
                {
                    @Override
                    public void onConfirm()
                    {
                        super.onConfirm();

                        // Only a confirmed dialog copies the edited step into the new row and
                        // appends it.
                        command.copyTo(cmd);
                        adapter.add(cmd);
                    }
                };

                if (tcpGateway != null)
                {
                    dialog.show(activity, tcpGateway, deviceGateway, command);
                }
            }
        });

        list.getEditButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                final Activity activity = IRControlApplication.getCurrentActivity();


                final TcpDeviceGateway deviceGateway = (TcpDeviceGateway) ((TcpSequence) getModel()).getRemote();
                String id = deviceGateway.getGatewayId();
                TcpGateway tcpGateway = ControlRegistry.getInstance().findGatewayOfType(id, TcpGateway.class);
                // The selected step's adapter position finds its counterpart in the snapshot,
                // because buildModel copies rows in adapter order.
                final TcpCommand cmd = (TcpCommand) list.getSelectedItem();
                int index = adapter.getPosition(cmd);
                TcpSequence model = buildModel();
                final TcpCommand command = model.getCommands()[index];
                // The dialog's command gets its row index as its id; for the second row that is
                // "1".
                command.setCommandId(Integer.toString(adapter.getPosition(cmd)));
                LearnDialog dialog = new LearnDialog()
                {
                    @Override
                    public void onConfirm()
                    {
                        super.onConfirm();
                        // Confirmed edits are copied into the existing row object and the list is
                        // redrawn; otherwise the row is untouched, because the dialog worked on
                        // the snapshot copy.
                        command.copyTo((cmd));
                        adapter.notifyDataSetChanged();
                    }
                };

                if (tcpGateway != null)
                {
                    dialog.show(activity, tcpGateway, deviceGateway, command);
                }
            }
        });

        list.getDeleteButton().setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                Activity activity = IRControlApplication.getCurrentActivity();
                YesNoDialog dialog = new YesNoDialog(activity, DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(146), DisplayScaler.scaleValue(400), DisplayScaler.scaleValue(265))
                {
                    @Override
                    public void fillContent(RelativeLayout content, Object layoutParams)
                    {
                        super.fillContent(content, layoutParams);

                        TcpCommand cmd = (TcpCommand) list.getSelectedItem();

                        TextView label = new TextView(content.getContext());
                        // Example label: "Delete SEND_DATA?", or "Delete ?" when the step has no
                        // operation.
                        label.setText("Delete " + (cmd.getOperation() != null ? cmd.getOperation().name() : "") + "?");
                        label.setTextColor(Color.BLACK);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,  DisplayScaler.toScaledFloat(18));
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
                        label.setLayoutParams(lp);
                        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        content.addView(label);
                    }

                    @Override
                    public void onYes()
                    {
                        // The selection is read again when Yes is pressed; removing it changes
                        // only the list, and the model follows on confirm.
                        TcpCommand cmd = (TcpCommand) list.getSelectedItem();
                        adapter.remove(cmd);
                        adapter.notifyDataSetChanged();
                    }
                };
                dialog.showDialog();
                dialog.setTitle("Delete Control");
            }
        });

    }


    @Override
    public void populate()
    {
        super.populate();
        // Rows are appended without clearing the adapter, so this expects an empty list; each row
        // is a duplicate that still names the model as its owner.
        TcpCommand[] commands = ((TcpSequence)getModel()).getCommands();
        for (TcpCommand command : commands)
        {
            adapter.add((TcpCommand)command.duplicate2());
        }
    }

    public TcpSequence buildModel()
    {
        // Builds a detached sequence with the same device, the current id text and fresh step
        // copies owned by it, so dialogs can edit steps without touching the list or the model.
        Device2 d = ((TcpSequence)getModel()).getRemote();
        TcpSequence e = new TcpSequence(d);
        e.setCommandId(getInputText());
        TcpCommand[] commands = new TcpCommand[adapter.getCount()];
        for (int i=0; i<commands.length; i++)
        {
            TcpCommand cmd = new TcpCommand(d, e);
            adapter.getItem(i).copyTo(cmd);
            commands[i] = cmd;
        }
        e.setCommands(commands);
        return e;
    }


    @Override
    public Command createCommand()
    {
        // createCommand returns that same detached rebuild, so the model itself changes only in
        // onConfirm.
        return buildModel();
    }
}
