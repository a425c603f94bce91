/*
 * Decides whether a log entry passes from a minimum level per allowed category. Both arrays are
 * indexed by category code; a null category slot rejects that category. Values come from the
 * constructor's parallel arrays or from two comma-separated preferences read by loadFilter, and
 * one of these must run before isLoggable or matches.
 */
package ch.cec.ircontrol.log;

import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;

public class LogFilter implements PowerLogAdapter.RecordFilter {
    private LogCategory[] categories;
    private int[] levels;

    public LogFilter() {
    }

    /**
     * cat and level are parallel arrays; a repeated category keeps its last level.
     */
    public LogFilter(LogCategory[] cat, Integer[] level) {
        this.categories = new LogCategory[LogCategory.values().length];
        this.levels = new int[LogCategory.values().length];
        for (int i = 0; i < cat.length; i++) {
            LogCategory c = cat[i];
            int l = level[i].intValue();
            this.categories[c.getCode()] = c;
            this.levels[c.getCode()] = l;
        }
    }

    public boolean loadFilter() {
        SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", 0);
        String catList = settings.getString("LogCategoryFilter", null);
        String levelList = settings.getString("LogLevelFilter", null);
        // For example "2,5" with "1,3" allows codes 2 and 5 from levels 1 and 3 up; a missing
        // setting, length mismatch or unknown code returns false, and a non-numeric entry makes
        // parseInt throw.
        if (catList != null && levelList != null) {
            String[] strCat = catList.split(",");
            String[] strLevel = levelList.split(",");
            if (strCat.length != strLevel.length) {
                return false;
            }
            this.categories = new LogCategory[LogCategory.values().length];
            this.levels = new int[LogCategory.values().length];
            int i = 0;
            while (i < strCat.length) {
                LogCategory c = LogCategory.fromCode(Integer.parseInt(strCat[i]));
                if (c == null) {
                    return false;
                }
                int l = Integer.parseInt(strLevel[i]);
                this.categories[c.getCode()] = c;
                this.levels[c.getCode()] = l;
                i++;
            }
            return true;
        }
        return false;
    }

    public boolean isLoggable(LogCategory cat, int level) {
        // An entry passes when its level is at least the threshold: with threshold 3, level 2
        // fails and level 3 passes.
        if (this.categories[cat.getCode()] == null || this.levels[cat.getCode()] > level) {
            return false;
        }
        return true;
    }

    @Override
    public boolean matches(byte[] record) {
        // Same rule as isLoggable, with both values read from the record bytes.
        int level = LogWriter.readPid(record);
        LogCategory category = LogWriter.readCategory(record);
        if (this.categories[category.getCode()] == null || this.levels[category.getCode()] > level) {
            return false;
        }
        return true;
    }
}
