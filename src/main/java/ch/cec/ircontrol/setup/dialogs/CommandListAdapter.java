/*
 * Renders each command of the command list as a fixed-height row that shows the command id in
 * black text. Each call builds a new row. A null item still gets an empty row of the same height.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

class CommandListAdapter extends SelectableArrayAdapter<Command> {
  final CommandSetupDialog dialog;

  CommandListAdapter(CommandSetupDialog dialog, final Context activity, final int layoutResourceId) {
    super(activity, layoutResourceId);
    this.dialog = dialog;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
    Command item = getItem(position);

    RelativeLayout itemLayout = new RelativeLayout(parent.getContext());
    // -1 is MATCH_PARENT for the width; the height of 40 goes through DisplayScaler so that it
    // follows the screen scale.
    itemLayout.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayScaler.scaleValue(40)));
    if (item != null) {

      TextView commandName = new TextView(itemLayout.getContext());
      commandName.setText(item.getCommandId());
      // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the already scaled float is applied as raw
      // pixels.
      commandName.setTextSize(0, DisplayScaler.toScaledFloat(16));
      // -16777216 is 0xFF000000, the ARGB value of opaque black.
      commandName.setTextColor(-16777216);
      // -2 is WRAP_CONTENT for both dimensions; the margins of 6 left and 3 top are scaled like
      // the row height.
      RelativeLayout.LayoutParams headLayout = new RelativeLayout.LayoutParams(-2, -2);
      headLayout.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
      commandName.setLayoutParams(headLayout);
      itemLayout.addView(commandName);
    }

    return itemLayout;
  }
}
