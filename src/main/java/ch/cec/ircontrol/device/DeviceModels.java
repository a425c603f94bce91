/*
 * Maps each supported command class to a fixed model name and hands those pairs out as ModelInfo
 * objects. getModelInfo looks up one class, getAllModels returns every pair sorted by name for a
 * selector list, and ModelInfo carries the class so a caller can instantiate the chosen model.
 */
package ch.cec.ircontrol.device;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import ch.cec.ircontrol.ir.commands.GroupCommand;
import ch.cec.ircontrol.ir.commands.GroupCommandVariant;
import ch.cec.ircontrol.ir.commands.IrCommand;
import ch.cec.ircontrol.ir.commands.RandomSelectorCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommandVariant;

public class DeviceModels {

    /**
     * Filled once in the static block and only read afterwards; the keys are the five command
     * classes.
     */
    private static HashMap<Class<? extends IrCommand>, String> MODELS;

    static {
        MODELS = new HashMap<Class<? extends IrCommand>, String>();
        MODELS.put(GroupCommand.class, "CMR-1000");
        MODELS.put(RandomSelectorCommand.class, "ITL-500");
        MODELS.put(GroupCommandVariant.class, "ITR-3500");
        MODELS.put(SelectorCommand.class, "ITLR-3500");
        MODELS.put(SelectorCommandVariant.class, "ITR-7000");
    }

    /**
     * A class that isn't in the map still yields a ModelInfo, whose name is then null.
     */
    public static ModelInfo getModelInfo(Class<? extends IrCommand> clazz) {
        return new ModelInfo(clazz, MODELS.get(clazz));
    }

    public static ModelInfo[] getAllModels() {
        ModelInfo infos[] = new ModelInfo[MODELS.size()];
        int i = 0;
        Class clazz;
        for (Iterator iterator = MODELS.keySet().iterator(); iterator.hasNext(); i++) {
            clazz = (Class) iterator.next();
            infos[i] = new ModelInfo(clazz, MODELS.get(clazz));
        }

        // Sorting by name gives a list order that doesn't depend on HashMap iteration: CMR-1000,
        // ITL-500, ITLR-3500, ITR-3500, ITR-7000, because '-' sorts before 'R' and 'L' sorts
        // before 'R'.
        Arrays.sort(infos, new Comparator() {

            private int compareByName(ModelInfo info, ModelInfo info1) {
                return info.getName().compareTo(info1.getName());
            }

            @Override
            public int compare(Object obj, Object obj1) {
                return compareByName((ModelInfo) obj, (ModelInfo) obj1);
            }
        });
        return infos;
    }

    public static class ModelInfo {
        private Class<? extends IrCommand> modelClass;
        private String name;

        public ModelInfo(Class<? extends IrCommand> modelClass2, String s) {
            modelClass = modelClass2;
            name = s;
        }

        public Class<? extends IrCommand> getModelClass() {
            return modelClass;
        }

        public String getName() {
            return name;
        }

        /**
         * Two infos are equal when they wrap the same class; the name takes no part.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ModelInfo)
                return ((ModelInfo) o).modelClass.equals(modelClass);
            else
                return false;
        }

        @Override
        public String toString() {
            // The name is the display text when the info is shown in a list.
            return name;
        }
    }
}
