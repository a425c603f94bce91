/*
 * Renders each directory slot as a scaled row 40 high. The slot label sits at the left, and the
 * name of the assigned action sits 100 scaled units further right. An IrAction shows its command
 * string, any other action shows its display name, and an empty slot leaves the second text blank.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

class SlotAdapter extends SelectableArrayAdapter<CommandSetup.Slot> {
  final CommandSetupDialog dialog;

  SlotAdapter(CommandSetupDialog dialog, final Context activity, final int layoutResourceId) {
    super(activity, layoutResourceId);
    this.dialog = dialog;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
    CommandSetup.Slot item = getItem(position);

    RelativeLayout itemLayout = new RelativeLayout(parent.getContext());
    // -1 is MATCH_PARENT width; the height goes through DisplayScaler like the text sizes.
    itemLayout.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(40)));
    TextView keyView = new TextView(parent.getContext());
    keyView.setText(item.getLabel());
    keyView.setTextSize(0, DisplayScaler.toScaledFloat(18));
    // -16777216 is 0xFF000000, opaque black; unit 0 above is TypedValue.COMPLEX_UNIT_PX, so the
    // scaled size is applied in pixels.
    keyView.setTextColor(-16777216);
    RelativeLayout.LayoutParams headLayout = new RelativeLayout.LayoutParams(-2, -2);
    headLayout.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
    keyView.setLayoutParams(headLayout);
    itemLayout.addView(keyView);
    TextView commandName = new TextView(parent.getContext());
    String cmdName;

    // IrAction is tested first so that IR actions show their command string rather than
    // getDisplayName. A null action fails both tests, so the text stays unset.
    if (item.getCommand() instanceof IrAction) {
      cmdName = ((IrAction)item.getCommand()).getCommand();
      commandName.setText(cmdName);
    } else if (item.getCommand() != null) {
      cmdName = item.getCommand().getDisplayName();
      commandName.setText(cmdName);
    }

    commandName.setTextSize(0, DisplayScaler.toScaledFloat(18));
    commandName.setTextColor(-16777216);
    // A new params object is needed here, because the label keeps its own instance with the
    // smaller left margin.
    headLayout = new RelativeLayout.LayoutParams(-2, -2);
    headLayout.setMargins(DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(3), 0, 0);
    commandName.setLayoutParams(headLayout);
    itemLayout.addView(commandName);

    return itemLayout;
      }
}
