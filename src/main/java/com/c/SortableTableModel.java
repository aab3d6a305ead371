package com.c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <p>Wraps a table model to add sorting functionality.  Use getModel()
 * to get the wrapped model.  Use setHeader(table.getTableHeader()) to make
 * usable headers so that clicking on them cycles the sort direction of the
 * column; shift-clicking cycles it backwards.  Multiple levels of sorting are
 * supported by control-clicking the header columns.</p>
 *
 * <p>The ordering used by SortableTableModel depends upon the return
 * value of <code>getColumnClass()</code> for the associated column.  A
 * comparator registered for that class with
 * <code>setComparator(Class, Comparator)</code> is used first; otherwise
 * types implementing <code>java.lang.Comparable</code> use their natural
 * order, and any other type a case-sensitive lexicographic ordering based
 * on the string values of the cells.</p>
 *
 * <p>Setting the comparator to null removes the associated key, causing
 * <code>SortableTableModel</code> to resume using its default behavior.</p>
 */
	public class SortableTableModel extends AbstractTableModel {
	
	    /* Table model wrapped by this class to add sorting */
	    protected TableModel model;
	
	    public static final int NONE = 0;
	    public static final int ASCENDING = 1;
	    public static final int DESCENDING = -1;
	
	    /* Dummy SortKey object returned when a column has no sort key */
	    private static SortKey NO_SORT_KEY = new SortKey(-1, NONE);
	
	    /** The "natural" sort order of *some* objects */
	    public static final Comparator NATURAL_ORDER = new Comparator() {
	        public int compare(Object o1, Object o2) {
	            // Throws ClassCastException for non-Comparable values; getComparator picks this
	            // only for Comparable column classes.
	            return ((Comparable)o1).compareTo(o2);
	        }
	    };
	
	    /** Case-sensitive, lexicographic order of the objects' string values */
	    public static final Comparator STRING_ORDER = new Comparator() {
	        public int compare(Object o1, Object o2) {
	            // Nulls never reach here, because RowRef.compareTo orders null values itself.
	            return o1.toString().compareTo(o2.toString());
	        }
	    };
	
	    /* RowRef objects used to sort the data */
	    private RowRef[] rows;
	
	    /* Maps model row to view row so repaints can occur in the most minimal
	       area possible. */
	    private int[] modelToView;
	
	    /** Listens to mouse events in the header and figures which column to sort */
	    private JTableHeader header;
	    private MouseListener headerMouseListener;
	
	    /** Listens for changes to the underlying model and resorts */
	    private TableModelListener modelListener;
	
	    /* Keeps track of what comparators to use depending upon the column type */
	    private Map comparators = new HashMap();
	    
	    /** List of SortKeys corresponding to each sort level */
	    private List sortKeys = new ArrayList();
	
	    /**
	     * <p>Default constructor, which does <u>not</u> immediately assign a
	     * wrapped table model.  You must call <code>setModel()</code> at some point
	     * for this object to function.</p>
	     *
	     * @see <code>setModel()</code>
	     */
	    public SortableTableModel() {
	        // Both listeners are created once so that setModel and setHeader can later remove
	        // these same instances.
	        headerMouseListener = new HeaderClickListener();
	        modelListener = new ModelChangeListener();
	    }
	
	    /**
	     * <p>Constructs a SortableTableModel without associating a table header
	     * instance for clicking on (<code>setHeader()</code> will assign a table
	     * header for use).</p>
	     *
	     * @param model Table model to use for grunt work
	     */
	    public SortableTableModel(TableModel model) {
	        this();
	        setModel(model);
	    }
	
	    /**
	     * <p>This constructor does everything (see {@link
	     * #SortableTableModel(javax.swing.table.TableModel)}), but it also binds a
	     * JTableHeader instance to the model for sorting when clicked on.</p>
	     *
	     * @param model Table model to use for grunt work
	     * @param header Table header to bind
	     */
	    public SortableTableModel(TableModel model, JTableHeader header) {
	        this();
	        setHeader(header);
	        setModel(model);
	    }
	
	    /**
	     * <p>Resets the cached sort row indexes.</p>
	     */
	    private void resetIndexes() {
	        rows = null;
	        modelToView = null;
	    }
	
	    /**
	     * <p>Returns the TableModel this TableModel is a wrapper for.</p>
	     */
	    public TableModel getModel() {
	        return model;
	    }
	
	    /**
	     * <p>Sets the TableModel this TableModel is a wrapper for.</p>
	     *
	     * @param model TableModel to be wrapped
	     */
	    public void setModel(TableModel model) {
	        // Detach from the old model first, or its events would keep resetting and refiring
	        // this wrapper.
	        if (this.model != null) {
	            this.model.removeTableModelListener(modelListener);
	        }
	        this.model = model;
	        if (this.model != null) {
	            this.model.addTableModelListener(modelListener);
	        }
	        // The cached row order belongs to the old model; the structure event makes the JTable
	        // rebuild its columns.
	        resetIndexes();
	        fireTableStructureChanged();
	    }
	
	    /**
	     * <p>Returns the table header associated with this SortableTableModel or
	     * null if its not assigned yet.</p>
	     */
	    public JTableHeader getHeader() {
	        return header;
	    }
	
	    /**
	     * <p>Sets the table header associated with this SortableTableModel.  The
	     * header can be set to null to disable header-click sorting.</p>
	     *
	     * @param newHeader JTableHeader to associate with or null to disable use
	     */
	    public void setHeader(JTableHeader newHeader) {
	        // Unwrap only if the default renderer is still our wrapper, so repeated setHeader
	        // calls never stack renderers.
	        if (header != null) {
	            header.removeMouseListener(headerMouseListener);
	            TableCellRenderer defaultRenderer =
	                header.getDefaultRenderer();
	            if (defaultRenderer instanceof SortHeaderRenderer) {
	                header.setDefaultRenderer(
	                    ((SortHeaderRenderer)defaultRenderer).delegate);
	            }
	        }
	        header = newHeader;
	        if (header != null) {
	            header.addMouseListener(headerMouseListener);
	            // Wraps whatever renderer the header has now; the previous wrapper was removed
	            // above, so one layer remains.
	            header.setDefaultRenderer(
	                new SortHeaderRenderer(header.getDefaultRenderer()));
	        }
	    }
	
	    /**
	     * Returns true if this is a sorted model.
	     *
	     * @return true if this is a sorted model.
	     */
	    public boolean isSorting() {
	        return sortKeys.size() != 0;
	    }
	    
	    /**
	     * Returns the SortKey associated with the column.
	     */
	    private SortKey findSortKey(int column) {
	        // List order is sort priority: index 0 is the primary key.
	        for (int i = 0; i < sortKeys.size(); i++) {
	            SortKey sortKey = (SortKey)sortKeys.get(i);
	            if (sortKey.column == column) {
	                return sortKey;
	            }
	        }
	        // Sentinel compared by identity; its direction of 0 reads as "not sorted" to
	        // getSortDirection callers.
	        return NO_SORT_KEY;
	    }
	
	    /**
	     * Returns the sort order for the specified column (0 means no sort,
	     * 1 means ascending, -1 means descending).
	     */
	    public int getSortDirection(int column) {
	        // Unsorted columns return the sentinel's direction, 0.
	        return findSortKey(column).direction;
	    }
	
	    /**
	     * Notifies the world that new data is present in the backing table model. 
	     */
	    private void fireDataRefresh() {
	        // Drop the cached order before notifying, because listeners read rows back and rebuild
	        // it lazily with the new keys.
	        resetIndexes();
	        fireTableDataChanged();
	        if (header != null)
	            header.repaint();
	    }
	
	    /**
	     * Sets the sort direction for the specified column.  Direction is a value
	     * of 0 (off), 1 (ascending), or -1 (descending).
	     */
	    public void setSortDirection(int column, int direction) {
	        // Removing and re-adding moves this column to the lowest priority; direction 0 only
	        // removes it.
	        SortKey findKey = findSortKey(column);
	        if (findKey != NO_SORT_KEY) {
	            sortKeys.remove(findKey);
	        }
	        if (direction != NONE) {
	            sortKeys.add(new SortKey(column, direction));
	        }
	        // Always refreshes, even if nothing changed, so the header icons repaint too.
	        fireDataRefresh();
	    }
	
	    /**
	     * Removes all sort keys and refreshes the view.
	     */
	    private void clearSortKeys() {
	        sortKeys.clear();
	        fireDataRefresh();
	    }
	
	    /**
	     * An MouseAdapter object for the associate JTable's header.  Used to clear
	     * the column sorting criteria as well as adjust the sort for multiple
	     * columns.
	     */
	    private class HeaderClickListener extends MouseAdapter {
	        public void mouseClicked(MouseEvent e) {
	            TableColumnModel columnModel =
	                ((JTableHeader)e.getSource()).getColumnModel();
	            // A click outside any column gives -1 and is ignored below.
	            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	            int modelIndex = (viewColumn == -1) ? -1 : columnModel.getColumn(
	                viewColumn).getModelIndex();
	            if (modelIndex != -1) {
	                // Read before clearSortKeys, which would otherwise make every column report 0.
	                int newDirection = getSortDirection(modelIndex);
	                if (!e.isControlDown()) {
	                    // Without Ctrl only this column stays sorted; with Ctrl it is appended as
	                    // the lowest-priority key.
	                    clearSortKeys();
	                }
	                // Cycle the sort direction
	                newDirection += (e.isShiftDown() ? -1 : 1);
	                // The +4 keeps the operand non-negative, since Java % keeps the sign. Forward:
	                // 0→1, 1→2→(6%3)-1=-1, -1→0. Shift: 0→-1→(3%3)-1=-1, -1→-2→(2%3)-1=1, 1→0.
	                newDirection = ((newDirection + 4) % 3) - 1;
	                setSortDirection(modelIndex, newDirection);
	            }
	        }
	    }
	
	    /**
	     * Called whenever the backing table model changes.
	     */
	    private class ModelChangeListener implements TableModelListener {
	        public void tableChanged(TableModelEvent e) {
	    
	            // Not sorted yet, just fire the event and return
	            if (!isSorting() ) {
	                // View rows equal model rows here, so the event is forwarded unchanged; the
	                // cache is still dropped because the row count may change.
	                resetIndexes();
	                fireTableChanged(e);
	                return;
	            }
	
	            // A header row as first row is a signal that all the data has
	            // changed.  Force a resort (and fire) and exit when this occurs.
	            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
	                // A structure change discards all sort keys, so the view falls back to model
	                // order.
	                clearSortKeys();
	                fireTableChanged(e);
	                return;
	            }
	
	            // May be ALL_COLUMNS (-1); the fast path below excludes it.
	            int column = e.getColumn();
	
	            // If the event details only a small enough change that it won't affect
	            // the order of the rows then we can short circuit the resort.  We have
	            // to be careful to resort if the sort column is being changed.
	            // If we aren't sorting on the changed column we're done.
	            if (e.getFirstRow() == e.getLastRow() && column != TableModelEvent.ALL_COLUMNS
	                    && getSortDirection(column) == NONE
	                    && modelToView != null) {
	
	                // A single-row, single-column change doesn't affect the view order
	                int row = getModelToView()[e.getFirstRow()];
	                // Only changes to unsorted columns take this path. They keep the order and just
	                // need the model row translated to its view row.
	                fireTableChanged(new TableModelEvent(SortableTableModel.this, row, row,
	                    column, e.getType()));
	                return;
	            }
	
	            // The underlying table model changed its rows or columns in some major
	            // way...reset cached row map and refresh the view.
	            resetIndexes();
	            // Any other change may reorder rows, so the whole view is refreshed.
	            fireTableDataChanged();  // refresh view
	        }
	    }
	
	    /**
	     * This class performs header rendering for header columns whenever the
	     * associated table model is sorting.
	     *
	     * <p>Header rendering is performed by a sub-renderer, which is passed to the
	     * <code>SortHeaderRenderer</code> constructor.</p>
	     */
	    private class SortHeaderRenderer implements TableCellRenderer {
	
	        /** Subrendering delegate */
	        private TableCellRenderer delegate;
	
	        /**
	         * Creates a new SortHeaderRenderer.
	         *
	         * @param delegate Table cell renderer used for subrendering
	         */
	        public SortHeaderRenderer(TableCellRenderer delegate) {
	            this.delegate = delegate;
	        }
	    
	        /**
	         * Performs the necessary rendering of the table cell.
	         *
	         * @param table Table to render (or repaint) the cell for
	         * @param value Content to render
	         * @param isSelected Value is selected (should never be the case in a
	         *   header though)
	         * @param hasFocus Table cell has focus (should never be the case in a
	         *   header either)
	         * @param row Cell row
	         * @param column Cell column (virtual)
	         */
	        public Component getTableCellRendererComponent(
	                JTable table,
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int column) {
	            Component c =
	                delegate.getTableCellRendererComponent(
	                    table,
	                    value,
	                    isSelected,
	                    hasFocus,
	                    row,
	                    column);
	            // Only JLabel renderers get an icon; other components are returned untouched.
	            if (c instanceof JLabel) {
	                JLabel l = (JLabel) c;
	                /* Shift table algnment to make room for the icon */
	                l.setHorizontalTextPosition(JLabel.LEFT);
	                // The sort state is held by model column, and the view columns may have been
	                // dragged into another order.
	                int modelColumn = table.convertColumnIndexToModel(column);
	                // The icon scales with the header font; unsorted columns get null, which
	                // clears any earlier icon.
	                l.setIcon(sortIconFor(
	                    modelColumn,
	                    l.getFont().getSize()));
	            }
	            return c;
	        }
	    }
	
	    /**
	     * Returns the header's sort icon according to the sort direction of the
	     * associated column (if sorting is occurring).
	     *
	     * @param column Model column to get the sort icon for
	     * @param size Size to return the sort icon for
	     */
	    protected Icon sortIconFor(int column, int size) {
	        SortKey sortKey = findSortKey(column);
	        if (sortKey == NO_SORT_KEY) {
	            return null;
	        } else {
	            // Direction -1 yields a downward triangle; the key's list index sets the level, so
	            // lower-priority keys draw smaller.
	            return new SortIcon(
	                sortKey.direction == DESCENDING,
	                size,
	                sortKeys.indexOf(sortKey));
	        }
	    }
	
	    /**
	     * A sort icon as is primarily used in table headers to denote that the
	     * column is in sort mode.
	     */
	    private static class SortIcon implements Icon {
	
	        /** true means shape faces downwards, false means it faces upwards */
	        private boolean descending;
	
	        /** Width and height of this icon */
	        private int size;
	
	        /** Level we're rendering at (from 0 to inf, 0 is primary) */
	        private int level;
	
	        /**
	         * Creates a new SortIcon.
	         *
	         * @param descending true creates a downward-pointing triangle, false an
	         *   upward-pointing triangle
	         * @param size Width and height of this icon in pixels
	         * @param level Sort level of the column, 0 is primary
	         */
	        public SortIcon(boolean descending, int size, int level) {
	            this.descending = descending;
	            this.size = size;
	            this.level = level;
	    
	        }
	
	        /**
	         * Paints the icon at the specified location on the graphics context,
	         * using the specified component as an observer.
	         *
	         * @param c Component to use as an observer
	         * @param g Graphics to use for painting
	         * @param x x position to begin painting
	         * @param y y position to begin painting
	         */
	        public void paintIcon(Component c, Graphics g, int x, int y) {
	
	            /* Use the component's background color as a basis for the highlighting */
	            Color color = (c == null) ? Color.GRAY :
	                c.getBackground();
	
	            /* Compute height of the triangle. Lower sort levels get smaller
	               triangles */
	            int deep = (int)((size / 2) * Math.pow(0.8, this.level));
	
	            /* In the current context, we're always at 0,0 */
	            int mx = 0;
	            int my = 0;
	            int m1 = 0;
	
	            // m1 is the apex offset from the baseline: positive points down, negative points
	            // up.
	            if (descending) {
	                m1 = deep;
	            } else {
	                m1 = -deep;
	            }
	
	            // Example with size 12, level 0: deep = 6, offset = 10, minus 6 when the apex
	            // points down, so the shape stays inside the icon. At level 1, deep is
	            // (int)(6*0.8) = 4.
	            y += (5 * size) / 6 + (descending ? -deep : 0);
	            // Each edge is drawn twice, one pixel apart toward the apex side, for a two-pixel
	            // line.
	            int dy = (descending ? 1 : -1);
	
	            // Use the specified position
	            g.translate(x, y);
	
	            // Draw the shadow lines
	            g.setColor(color.darker());
	            // Left edge darker, right edge brighter, giving a bevelled look from the
	            // background color.
	            g.drawLine(mx + deep / 2, my + m1, mx, my);
	            g.drawLine(mx + deep / 2, my + m1 + dy, mx, my + dy);
	
	            // Draw the highlight lines
	            g.setColor(color.brighter());
	            g.drawLine(mx + deep / 2, my + m1, mx + deep, my);
	            g.drawLine(mx + deep / 2, my + m1 + dy, mx + deep, my + dy);
	
	            // Draw the baseline
	            if (descending) {
	                g.setColor(color.darker().darker());
	            } else {
	                g.setColor(color.brighter().brighter());
	            }
	            g.drawLine(mx + deep, my, mx, my);
	
	            // Reset the graphics
	            g.setColor(color);
	            // Undo the translation so the caller's graphics origin is unchanged; the color is
	            // left at the component background.
	            g.translate( -x, -y);
	        }
	
	        /**
	         * Returns the width of the icon, which is always "size" pixels.
	         */
	        public int getIconWidth() {
	            // Width and height are the full size even though the triangle spans only deep
	            // pixels.
	            return size;
	        }
	
	        /**
	         * Returns the height of the icon, which is always "size" pixels.
	         */
	        public int getIconHeight() {
	            return size;
	        }
	    }
	
	    /**
	     * Adds a user-defined comparator for the specified class type.  The passed
	     * class must match the return value of the <code>getColumnClass()</code>
	     * method for the associated model column.
	     *
	     * Setting the comparator to null resumes <code>SortableTableModel</code>'s 
	     * use of the default comparator which is selected depending upon the
	     * column's class type.
	     *
	     * @param type Class associated with the comparator passed
	     * @param comparator Comparator to associate with the specified class
	     */
	    public void setComparator(Class type, Comparator comparator) {
	        // A null comparator removes the entry, so getComparator falls back to its defaults.
	        if (comparator == null) {
	            comparators.remove(type);
	        } else {
	            comparators.put(type, comparator);
	        }
	    }
	    
	    /**
	     * Returns the <code>Comparator</code> used for the specified column.
	     *
	     * @param column Column to get the comparator (or pick the default one for)
	     */
	    protected Comparator getComparator(int column) {
	        // The lookup matches the exact column class only; a comparator registered for a
	        // superclass is not found. This runs once per comparison.
	        Class columnType = model.getColumnClass(column);
	        Comparator comparator = (Comparator)comparators.get(columnType);
	        if (comparator != null) {
	            return comparator;
	        }
	        // Otherwise Comparable column classes use natural order, and all others compare by
	        // toString.
	        if (Comparable.class.isAssignableFrom(columnType)) {
	            return NATURAL_ORDER;
	        }
	        return STRING_ORDER;
	    }
	
	    /**
	     * Lazily creates the array of <code>RowRef</code> objects, sorted by all
	     * sort keys when sorting, and caches it until the indexes are reset.
	     *
	     * @return Sorted array of rows
	     */
	    private RowRef[] getSortedRows() {
	
	        // Lazy determination of the RowRef array
	        if (rows == null) {
	            // Built lazily and kept until resetIndexes; without sort keys the order is simply
	            // the model order.
	            int rowCount = model.getRowCount();
	            rows = new RowRef[rowCount];
	            for (int row = 0; row < rowCount; row++) {
	                rows[row] = new RowRef(row);
	            }
	            if (isSorting()) {
	                // Arrays.sort on objects is stable, so rows equal on every key keep their
	                // model order.
	                Arrays.sort(rows);
	            }
	        }
	        return rows;
	    }
	
	    /**
	     * Maps a view row to the model row it shows.
	     *
	     * @param row View row to map from
	     */
	    public int toModelRow(int row) {
	        // A row outside 0..count-1 throws ArrayIndexOutOfBoundsException.
	        return getSortedRows()[row].row;
	    }
	
	    /**
	     * Caches and returns a reverse mapping from model rows to view rows.
	     */
	    private int[] getModelToView() {
	        // This array is indexed by model row and holds the view row. Example: sorted model
	        // rows [2,0,1] give [1,2,0].
	        if (modelToView == null) {
	            int n = getSortedRows().length;
	            modelToView = new int[n];
	            for (int i = 0; i < n; i++) {
	                modelToView[toModelRow(i)] = i;
	            }
	        }
	        return modelToView;
	    }
	
	    /**
	     * Returns the row count of the wrapped table model
	     */
	    public int getRowCount() {
	        // A null model reports no rows and no columns; the accessors below still need a model.
	        return (model == null) ? 0 : model.getRowCount();
	    }
	
	    /**
	     * Returns the column count of the wrapped table model
	     */
	    public int getColumnCount() {
	        return (model == null) ? 0 : model.getColumnCount();
	    }
	
	    /**
	     * Returns the name of the specified column of the table model
	     *
	     * @param column Column to get the name for
	     */
	    public String getColumnName(int column) {
	        return model.getColumnName(column);
	    }
	
	    /**
	     * <p>Returns the class type of the specified column of the table model. This
	     * value is important because it is the only way a developer can configure
	     * different sorting methods to be used per column.</p>
	     *
	     * @param column Column to get the class type for
	     */
	    public Class getColumnClass(int column) {
	        return model.getColumnClass(column);
	    }
	
	    /**
	     * Returns whether the cell is editable
	     *
	     * @param row Row coordinate of the cell
	     * @param column Column coordinate of the cell
	     */
	    public boolean isCellEditable(int row, int column) {
	        // Rows are translated to model order; columns pass through unchanged because only rows
	        // are reordered.
	        return model.isCellEditable(toModelRow(row), column);
	    }
	
	    /**
	     * Returns the object associated with the cell specified by row and column
	     *
	     * @param row Row coordinate of the requested value
	     * @param column Column coordinate of the requested value
	     */
	    public Object getValueAt(int row, int column) {
	        return model.getValueAt(toModelRow(row), column);
	    }
	
	    /**
	     * Sets the object associated with the specified cell
	     *
	     * @param aValue Object to set for the specified cell
	     * @param row Row coordinate of the object to set
	     * @param column Column coordinate of the object to set
	     */
	    public void setValueAt(Object aValue, int row, int column) {
	        model.setValueAt(aValue, toModelRow(row), column);
	    }

	    // Helper classes
	
	    /**
	     * This mini-class represents a table model row index and only that.  An
	     * array of <code>RowRef</code> implements the Comparable interface and is
	     * sorted by calling <code>Arrays.sort()</code>.
	     */
	    private class RowRef implements Comparable {
	
	        /** Index of the row this reference points to */
	        private int row;
	    
	        /**
	         * Creates a new RowRef
	         *
	         * @param row Row this reference represents
	         */
	        public RowRef(int row) {
	            this.row = row;
	        }
	
	        /**
	         * <p>Compares two row indexes by pulling each row's object value at the
	         * columns defined by the <code>SortKey</code> list
	         * <code>sortKeys</code>, in order.  The first sort key whose values
	         * differ decides the result.</p>
	         *
	         * @param o1 RowRef to compare to
	         */
	        public int compareTo(Object o1) {
	            // Values are read from the model on every comparison, so a sort makes O(n log n)
	            // getValueAt calls per key.
	            int row1 = row;
	            int row2 = ((RowRef)o1).row;
	
	            for (Iterator it = sortKeys.iterator(); it.hasNext(); ) {
	                SortKey key = (SortKey)it.next();
	                int column = key.column;
	                Object obj1 = model.getValueAt(row1, column);
	                Object obj2 = model.getValueAt(row2, column);
	                int comparison;
	
	                // Define null less than everything, except null.
	                if (obj1 == null && obj2 == null) {
	                    comparison = 0;
	                } else if (obj1 == null) {
	                    comparison = -1;
	                } else if (obj2 == null) {
	                    comparison = 1;
	                } else {
	                    // Only reached when both values are non-null.
	                    comparison = getComparator(column).compare(obj1, obj2);
	                }
	                if (comparison != 0) {
	                    // Only direction -1 inverts; any other direction sorts ascending.
	                    return (key.direction == DESCENDING) ? -comparison : comparison;
	                }
	            }
	            // Equal on every key; the stable sort then keeps model order.
	            return 0;
	        }
	    }

	    /** A SortKey is a tuple which partially specifies a sort order */
	    private static class SortKey {
	        /**
	         * A model column index, not a view index.
	         */
	        private int column;
	        private int direction;
	
	        /**
	         * Creates a new SortKey
	         *
	         * @param column Column to define the sort key for
	         * @param direction Direction to sort
	         */
	        public SortKey(int column, int direction) {
	            this.column = column;
	            this.direction = direction;
	        }
	    }
}
