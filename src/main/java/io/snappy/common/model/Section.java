/*
 * Holds a section's id, name, layout type (GRID by default), a 640 by 400 grid size and its tables
 * list, which is exposed only through getTables.
 */
package io.snappy.common.model;

import java.util.List;

public class Section {

    public enum TYPE {
        GRID, /* default */
        FREE
    }

    public static class Size {
        public int w, h;
        public Size() {}
        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    public String id;
    public String name;
    public TYPE layoutType = TYPE.GRID;
    public Size gridSize = new Size(640, 400);

    private List<Table> tables;


    public List<Table> getTables() {
        return tables;
    }
}
