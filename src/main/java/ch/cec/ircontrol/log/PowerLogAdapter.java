/*
 * Lists entries of the binary power log, newest first, for a list view, optionally narrowed by a
 * RecordFilter. The entry count comes from LogWriter when the adapter is created. applyFilter
 * reads the index file of 8-byte offsets, walks the log record by record and keeps the indices
 * that match. getCount, getRecord and getRecordIndex map list positions onto those indices or onto
 * the full range, and getView builds one row per entry, highlighting the SelectionPanel's selected
 * position.
 */
package ch.cec.ircontrol.log;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PowerLogAdapter extends BaseAdapter {
    private RecordFilter filter;
    /**
     * Matching record indices in ascending order; when empty the whole log is listed, which
     * includes a filter that matched nothing.
     */
    private ArrayList<Integer> matchedIndices = new ArrayList<>();
    /**
     * Fixed at construction and changed afterwards only by reset, so entries written later are not
     * listed.
     */
    private int recordCount = LogWriter.getEntryCount();
    private SelectionPanel selection;

    public interface RecordFilter {
        boolean matches(byte[] record);
    }

    public void reset() {
        // Only the unfiltered count is zeroed; a non-empty match list left from an earlier filter
        // still supplies getCount.
        this.recordCount = 0;
        notifyDataSetChanged();
    }

    public void setSelection(SelectionPanel selection) {
        this.selection = selection;
    }

    public void applyFilter(RecordFilter filter) {
        this.filter = filter;
        this.matchedIndices.clear();
        // A null filter shows the full log; this notification runs on the calling thread, not
        // through the UI-thread task below.
        if (filter == null) {
            notifyDataSetChanged();
            return;
        }
        ArrayList<Long> offsets = new ArrayList<>();
        IRControlApplication.getInstance();
        String indexfile = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
        // A missing index or log file leaves the match list empty and returns without notifying
        // the list.
        if (!new File(indexfile).exists()) {
            return;
        }
        IRControlApplication.getInstance();
        String logfile = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
        if (!new File(logfile).exists()) {
            return;
        }
        try {
            RandomAccessFile indexAccess = new RandomAccessFile(indexfile, "r");
            // One big-endian long per entry, ByteBuffer's default order; a short index file makes
            // readFully throw, and the exception is only printed.
            for (int i = 0; i < this.recordCount; i++) {
                byte[] offsetBytes = new byte[8];
                indexAccess.readFully(offsetBytes);
                ByteBuffer timeBuffer = ByteBuffer.allocate(8).put(offsetBytes);
                ((Buffer) timeBuffer).flip();
                offsets.add(Long.valueOf(timeBuffer.getLong()));
            }
            indexAccess.close();
            RandomAccessFile logAccess = new RandomAccessFile(logfile, "r");
            int i2 = 0;
            // Records are read back to back from the start of the log, each sized as the next
            // offset minus its own: offsets 0, 40, 95 with three entries give 40 and 55 bytes for
            // entries 0 and 1.
            while (i2 < this.recordCount - 1) {
                byte[] data = new byte[((int) (offsets.get(i2 + 1).longValue() - offsets.get(i2).longValue()))];
                logAccess.readFully(data);
                if (filter.matches(data)) {
                    this.matchedIndices.add(Integer.valueOf(i2));
                }
                i2++;
            }
            logAccess.close();
            // The last entry has no following offset to size it, so LogWriter.readEntries reads it
            // by index.
            if (filter.matches(LogWriter.readEntries(this.recordCount - 1))) {
                this.matchedIndices.add(Integer.valueOf(this.recordCount - 1));
            }
            // Adapter changes have to be announced on the UI thread, so the notification is posted
            // there.
            ThreadPool.executeOnUiThread(new TaskBase() {
                @Override
                public void execute() {
                    PowerLogAdapter.this.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getRecord(int position) {
        if (this.matchedIndices.size() > 0) {
            // Positions count from the newest: with matches [3, 7, 9], position 0 gives entry 9
            // and position 2 gives entry 3; unfiltered with 10 entries, position 0 gives entry 9.
            return LogWriter.readEntries(this.matchedIndices.get((this.matchedIndices.size() - position) - 1).intValue());
        }
        return LogWriter.readEntries((this.recordCount - position) - 1);
    }

    public int getRecordIndex(int position) {
        if (this.matchedIndices.size() > 0) {
            // Same newest-first mapping as getRecord, returning the log index instead of the
            // bytes.
            return this.matchedIndices.get((this.matchedIndices.size() - position) - 1).intValue();
        }
        return (this.recordCount - position) - 1;
    }

    @Override
    public int getCount() {
        if (this.matchedIndices.size() > 0) {
            return this.matchedIndices.size();
        }
        return this.recordCount;
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids change whenever the filter changes.
        return (long) new Integer(position).intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call; convertView is not reused.
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        int entryHeight = DisplayScaler.scaleValue(25);
        layout.setLayoutParams(new AbsListView.LayoutParams(-1, entryHeight));
        byte[] summaryBytes = getRecord(position);
        // Records of 18 bytes or fewer get an empty row, which is still highlighted if selected.
        if (summaryBytes.length > 18) {
            LogCategory category = LogWriter.readCategory(summaryBytes);
            SimpleDateFormat dateFormat = new SimpleDateFormat(LogWriter.TIME_PATTERN);
            // Short-style locale date, a dash, then the time formatted with TIME_PATTERN.
            String timeStamp = SimpleDateFormat.getDateInstance(3).format(LogWriter.readTimestamp(summaryBytes)) + "-" + dateFormat.format(LogWriter.readTimestamp(summaryBytes));
            TextView dateText = new TextView(layout.getContext());
            dateText.setText(timeStamp);
            dateText.setTextSize(0, DisplayScaler.toScaledFloat(14));
            dateText.setTextColor(-16777216);
            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(-2, -2);
            dateParams.setMargins(DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0, 0);
            dateText.setLayoutParams(dateParams);
            layout.addView(dateText);
            int entryLevel = LogWriter.readPid(summaryBytes);
            // LEVEL_NAMES is indexed from level 1; a level past its length shows no name.
            String levelText = entryLevel <= LogWriter.LEVEL_NAMES.length ? LogWriter.LEVEL_NAMES[entryLevel - 1] : "";
            TextView levelLabel = new TextView(layout.getContext());
            levelLabel.setText(levelText);
            levelLabel.setTextSize(0, DisplayScaler.toScaledFloat(14));
            // SYSTEM_LEVEL is tested first, so its magenta wins over the threshold tests; then red
            // from ERROR_LEVEL up, blue from WARNING_LEVEL up, black otherwise.
            if (entryLevel == LogWriter.SYSTEM_LEVEL) {
                levelLabel.setTextColor(-65281);
            } else if (entryLevel >= LogWriter.ERROR_LEVEL) {
                levelLabel.setTextColor(-65536);
            } else if (entryLevel >= LogWriter.WARNING_LEVEL) {
                levelLabel.setTextColor(-16776961);
            } else {
                levelLabel.setTextColor(-16777216);
            }
            RelativeLayout.LayoutParams levelParams = new RelativeLayout.LayoutParams(-2, -2);
            levelParams.setMargins(DisplayScaler.scaleValue(135), DisplayScaler.scaleValue(3), 0, 0);
            levelLabel.setLayoutParams(levelParams);
            layout.addView(levelLabel);
            int type = LogWriter.readEntryType(summaryBytes);
            // Marker icon for exception entries and configuration warnings
            if (type == LogWriter.ENTRY_TYPE_EXCEPTION || entryLevel >= LogWriter.WARNING_LEVEL && LogCategory.CONFIGURATION.equals(category)) {
                ImageView iconView = new ImageView(layout.getContext());
                // An exception entry gets the red icon even when it is also a configuration
                // warning.
                if (type == LogWriter.ENTRY_TYPE_EXCEPTION) {
                    iconView.setBackgroundResource(R.drawable.redbulp);
                } else if (entryLevel >= LogWriter.WARNING_LEVEL && LogCategory.CONFIGURATION.equals(category)) {
                    iconView.setBackgroundResource(R.drawable.yellowbulp);
                }
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(20), DisplayScaler.scaleValue(20));
                // Columns sit at fixed scaled x offsets 3, 135, 200 and 225 from the row's left
                // edge.
                iconParams.setMargins(DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(3), 0, 0);
                iconView.setLayoutParams(iconParams);
                layout.addView(iconView);
            }
            TextView messageLabel = new TextView(layout.getContext());
            messageLabel.setText(LogWriter.readMessage(summaryBytes));
            messageLabel.setLines(1);
            messageLabel.setEllipsize(TextUtils.TruncateAt.END);
            messageLabel.setTextSize(0, DisplayScaler.toScaledFloat(14));
            // Application-category messages are blue and all others black.
            if (LogCategory.APPLICATION.equals(category)) {
                messageLabel.setTextColor(-16776961);
            } else {
                messageLabel.setTextColor(-16777216);
            }
            RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(-2, -2);
            messageParams.setMargins(DisplayScaler.scaleValue(225), DisplayScaler.scaleValue(3), 0, 0);
            messageLabel.setLayoutParams(messageParams);
            layout.addView(messageLabel);
        }
        // The highlight follows the panel's selected list position, not a log index.
        if (this.selection != null && position == this.selection.getSelectedPosition()) {
            layout.setBackgroundResource(R.drawable.listselected);
        } else {
            layout.setBackground(null);
        }
        return layout;
    }
}
