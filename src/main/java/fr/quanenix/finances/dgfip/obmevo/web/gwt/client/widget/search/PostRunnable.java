/*
 * Callback that CriteriaTable runs after a row's items have loaded. It can carry an int and named
 * objects, such as the "critere" type that CriteriaTable reads from the first runner.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import java.util.ArrayList;

public abstract class PostRunnable {

    private int intValue;

    /**
     * Kept as a list of pairs rather than a map, so names can repeat.
     */
    private ArrayList<MapEntry> additionalObjects = new ArrayList<MapEntry>();

    private String name;

    public abstract void run();

    public PostRunnable(String name) {
        this.name = name;
    }

    public void setAdditionalInt(int value) {
        this.intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Appends without replacing, so setting a name twice keeps both entries.
     */
    public void setAdditionalObject(String objectName, Object value) {
        additionalObjects.add(new MapEntry(objectName, value));
    }

    /**
     * Returns the value of the first entry with that name, so the earliest set value wins. It
     * returns null when no entry matches.
     */
    public Object getAdditionalObject(String objectName) {
        Object ret = null;
        for (MapEntry entry : additionalObjects) {
            if (entry.getName().equals(objectName)) {
                ret = entry.getValue();
                break;
            }
        }
        return ret;
    }

    private static class MapEntry {
        private String name;
        private Object value;

        public MapEntry(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

}
