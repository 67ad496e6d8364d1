package app.data;

// The formatting of a run of text in a worksheet: from an inline run (rPr) or a cell style's font.
// color is the run's color as six hex digits (RGB), null for the default black.
public class RunFormat {

  public final boolean bold;
  public final boolean underline;
  public final boolean italic;
  public final boolean superscript;
  public final boolean subscript;
  public final String color;

  public RunFormat( final boolean bold, final boolean underline, final boolean italic,
                    final boolean superscript, final boolean subscript, final String color ) {
    this.bold = bold;
    this.underline = underline;
    this.italic = italic;
    this.superscript = superscript;
    this.subscript = subscript;
    this.color = color;
  }

}
