/*
 * Drives SortableTableModel through synthetic mouse clicks on a real JTable header and reads the
 * sorted view back. bindHeader wraps three rows (names b, a, c; ranks 2, 2, 1) and lays the table
 * out 200 pixels wide, so each of the two columns spans 100 pixels. click aims at the middle of a
 * column, and column joins one column's values in view order.
 */
package com.c;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Before;
import org.junit.Test;

public class SortableTableModelTest {

  SortableTableModel sorter;
  JTableHeader header;

  @Before
  public void bindHeader() {
    DefaultTableModel data = new DefaultTableModel(new Object[][] {
        {"b", "2"}, {"a", "2"}, {"c", "1"}}, new Object[] {"name", "rank"});
    sorter = new SortableTableModel(data);
    JTable table = new JTable(sorter);
    header = table.getTableHeader();
    // The header exists only once the table is built; the sorter reacts to clicks on it.
    sorter.setHeader(header);
    table.setSize(200, 100);
    header.setSize(200, 20);
    // Layout gives the columns their widths; without it the click positions would not land on
    // columns.
    table.doLayout();
  }

  /** Clicks the header over the given column (each column is 100 pixels wide). */
  void click(int column, int modifiers) {
    header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, modifiers,
        column * 100 + 50, 5, 1, false, MouseEvent.BUTTON1));
  }

  String column(int column) {
    String values = "";
    for (int row = 0; row < sorter.getRowCount(); row++) {
      values += sorter.getValueAt(row, column);
    }
    return values;
  }

  @Test
  public void clicksCycleAscendingDescendingAndOff() {
    click(0, 0);
    assertEquals("abc", column(0));
    click(0, 0);
    assertEquals("cba", column(0));
    click(0, 0);
    // A third plain click removes the sort and the model order b, a, c returns.
    assertEquals("bac", column(0));
  }

  @Test
  public void shiftClickSortsDescendingFirst() {
    click(0, InputEvent.SHIFT_DOWN_MASK);
    assertEquals("cba", column(0));
    assertEquals(SortableTableModel.DESCENDING, sorter.getSortDirection(0));
    // the public directions set from code sort the same way
    sorter.setSortDirection(0, SortableTableModel.ASCENDING);
    assertEquals("abc", column(0));
    sorter.setSortDirection(0, SortableTableModel.DESCENDING);
    assertEquals("cba", column(0));
  }

  @Test
  public void controlClickAddsASecondLevel() {
    click(1, 0);
    // Sorting by rank puts c (rank 1) first, and the two rank-2 rows keep model order, b then a.
    assertEquals("cba", column(0));
    click(0, InputEvent.CTRL_DOWN_MASK);
    // Control-click adds name as a second level, so the rank-2 tie becomes a before b, giving c,
    // a, b.
    assertEquals("cab", column(0));
    // a plain click drops the other level
    click(0, 0);
    // Direction 0 means the rank column no longer takes part in the sort.
    assertEquals(0, sorter.getSortDirection(1));
  }
}
