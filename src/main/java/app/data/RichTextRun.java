package app.data;

// One run of text in a shared string; format is null when the run has no formatting of its own.
public class RichTextRun {

  public String text;
  public RunFormat format;

}
