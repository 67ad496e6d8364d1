package app.data;

import java.util.ArrayList;

// One entry (si) of a workbook's shared strings: its runs of text, in order.
public class SharedStringItem {

  public final ArrayList< RichTextRun > runs = new ArrayList<>( );

}
