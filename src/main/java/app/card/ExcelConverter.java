package app.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import data.HttpResponse;
import app.data.RichTextRun;
import app.data.RunFormat;
import app.data.SharedStringItem;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class ExcelConverter {

  private static final AppUtils utils = AppUtils.getInstance( );
  private static final AppSettings settings = AppSettings.getInstance( );

  private boolean bold = false;
  private boolean underline = false;
  private boolean italic = false;
  private boolean superscript = false;
  private boolean subscript = false;
  private String color = null;

  private String tempDir = settings.getDataPath( ) + "Temp/Excel/";

  //
  // Helper to read a run property tag (bold, underline, italic, alignment, color)
  //
  private void applyRunProperty( final XmlPullParser parser ) {
    // Font styles
    if(parser.getName( ).equals( "b" )) {
      this.bold = true;
    }
    else if(parser.getName( ).equals( "u" )) {
      this.underline = true;
    }
    else if(parser.getName( ).equals( "i" )) {
      this.italic = true;
    }
    // Super/subscript
    else if(parser.getName( ).equals( "vertAlign" )) {
      final String value = parser.getAttributeValue(null, "val");
      if(value != null && value.equals( "superscript" )) {
        this.superscript = true;
      }
      else if(value != null && value.equals( "subscript" )) {
        this.subscript = true;
      }
    }
    // RGB color
    else if(parser.getName( ).equals( "color" )) {
      String value = parser.getAttributeValue(null, "rgb");
      // Drop the alpha channel, leaving a 6 digit hex color
      if(value != null && value.length( ) == 8) {
        value = value.substring( 2 );
      }
      // Default color is black
      if(value != null && !value.equals( "000000" )) {
        this.color = value;
      }
      // Check indexed colors
      if(value == null) {
        final String str = parser.getAttributeValue(null, "indexed");
        if(str != null) {
          value = indexedColor( utils.parseInt( str ) );
          if(value != null ) {
            if(!value.equals( "000000")) {
              this.color = value;
            }
          }
        }
      }
    }
  }

  //
  // Helper to encode cell text for HTML output
  //
  private static String escapeHtml( final String input ) {
    return input.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }

  //
  // Helper to add directory to zip file
  //
  private void addToZip( final File file, final String parent, final ZipOutputStream zip ) throws IOException {
    String name = "";
    // Start at root, don't append name
    if(file.isDirectory( ) && parent == null) {
      // Empty, don't add parent name
    }
    // Prepend earlier path segments
    else {
      name = new StringBuilder( ).append( parent.equals( "" ) ? "" : parent + "/" ).append( file.getName( ) ).toString( );
    }

    if(file.isDirectory( )) {
      // Add files from directory
      final File[] files = file.listFiles( );
      for(final File f : files) {
        addToZip( f, name, zip );
      }
    }
    // Add file
    else {
      final FileInputStream fis = new FileInputStream( file );
      final ZipEntry entry = new ZipEntry( name );
      zip.putNextEntry( entry );
      final byte[] buffer = new byte[1024];
      int length;
      while((length = fis.read( buffer )) != -1) {
        zip.write( buffer, 0, length );
      }
      zip.closeEntry( );
      fis.close( );
    }
  }

  //
  // Read worksheet as tab separated rows, shared strings carry HTML formatting
  //
  @SuppressWarnings( "checkstyle:all" )
  private String readSheetText( final int requestedPageIndex ) {
    //
    // Cells with inline formatting *must* pull from the shared strings
    // dictionary file. Collect the data in this array for reference
    // parsing the main worksheet.
    //
    final StringBuilder text = new StringBuilder( );
    final StringBuilder value = new StringBuilder( );
    final ArrayList< SharedStringItem > stringDictionary = new ArrayList<>( );
    String buffer = "";

    boolean isInCellXfs = false;
    final ArrayList< Integer > cellXfFonts = new ArrayList<>( );

    boolean isInFont = false;
    final ArrayList< RunFormat > cellFonts = new ArrayList<>( );

    //
    // Parse shared string file
    //
    try {
      final String filepath = this.tempDir + "xl/sharedStrings.xml";
      final FileInputStream stream = new FileInputStream( filepath );
      try {
      final XmlPullParser parser = XmlPullParserFactory.newInstance( ).newPullParser( );
      parser.setInput( stream, "UTF-8" );
      int event = parser.getEventType( );
      SharedStringItem item = null;
      boolean isPhonetic = false;
      boolean isInlineString = false;
      boolean hasRunFormat = false;
      boolean isWaitingForText = false;
      while(event != XmlPullParser.END_DOCUMENT) {
        // Start of tag
        if(event == XmlPullParser.START_TAG) {
          // String dictionary container
          if(parser.getName( ).equals( "si" )) {
            item = new SharedStringItem( );
            isWaitingForText = false;
            // Reset formatting
            this.bold = false;
            this.underline = false;
            this.italic = false;
            this.superscript = false;
            this.subscript = false;
            this.color = null;
          }
          // Start of inline text spans
          else if(parser.getName( ).equals( "r" )) {
            isInlineString = true;
            hasRunFormat = false;
            isWaitingForText = false;
            // Reset formatting
            this.bold = false;
            this.underline = false;
            this.italic = false;
            this.superscript = false;
            this.subscript = false;
            this.color = null;
          }
          // Start of phonetic text span
          else if(parser.getName( ).equals( "rPh" )) {
            isWaitingForText = false;
            isPhonetic = true;
          }
          // Inline formatting for inline text span
          else if(parser.getName( ).equals( "rPr" )) {
            isWaitingForText = false;
            hasRunFormat = true;
          }
          // Start of any text
          else if(parser.getName( ).equals( "t" )) {
            isWaitingForText = true;
            buffer = "";
          }
          // Check formatting
          else {
            if(isInlineString) {
              applyRunProperty( parser );
            }
            isWaitingForText = false;
          }
        }
        // Cell's inner data
        else if(isWaitingForText && event == XmlPullParser.TEXT) {
          buffer = parser.getText( );
        }
        // Reset, end of tag
        else if(event == XmlPullParser.END_TAG) {
          if(parser.getName( ).equals( "t" )) {
            // Phonetic text is skipped, line breaks become vertical tabs
            if(isPhonetic == false) {
              final RichTextRun str = new RichTextRun( );
              str.text = buffer;
              str.text = buffer.replace( "\n", "\u000b" );
              if(isInlineString && hasRunFormat) {
                final RunFormat cellFont = new RunFormat( this.bold, this.underline, this.italic, this.superscript, this.subscript, this.color );
                str.format = cellFont;
              }
              item.runs.add( str );
            }
            buffer = "";
          }
          else if(parser.getName( ).equals( "r" )) {
            isInlineString = false;
          }
          else if(parser.getName( ).equals( "rPh" )) {
            isPhonetic = false;
          }
          else if(parser.getName( ).equals( "si" )) {
            stringDictionary.add( item );
            item = null;
          }
          isWaitingForText = false;
        }
        // Next element
        event = parser.next( );
      }
      }
      finally {
        stream.close( );
      }

    }
    catch(final XmlPullParserException | IOException e) { /* Quiet */ }

    //
    // Parse styles file
    //
    try {
      final String filepath = this.tempDir + "xl/styles.xml";
      final FileInputStream stream = new FileInputStream( filepath );
      try {
      final XmlPullParser parser = XmlPullParserFactory.newInstance( ).newPullParser( );
      parser.setInput( stream, "UTF-8" );
      int event = parser.getEventType( );
      while(event != XmlPullParser.END_DOCUMENT) {
        // Start of tag
        if(event == XmlPullParser.START_TAG) {
          // Mark 'cell format' fonts
          if(parser.getName( ).equals( "cellXfs" )) {
            isInCellXfs = true;
          }
          else if(isInCellXfs && parser.getName( ).equals( "xf" )) {
            cellXfFonts.add( utils.parseInt( parser.getAttributeValue( null, "fontId" ) ) );
          }
          // Start of font definition
          else if(parser.getName( ).equals( "font" )) {
            isInFont = true;
            // Reset formatting
            this.bold = false;
            this.underline = false;
            this.italic = false;
            this.superscript = false;
            this.subscript = false;
            this.color = null;
          }
          // Check inline formatting
          else if(isInFont) {
            applyRunProperty( parser );
          }
        }
        // Reset, end of tag
        else if(event == XmlPullParser.END_TAG) {
          if(parser.getName( ).equals( "cellXfs" )) {
            isInCellXfs = false;
          }
          else if(parser.getName( ).equals( "font" )) {
            isInFont = false;
            final RunFormat format = new RunFormat( this.bold, this.underline, this.italic, this.superscript, this.subscript, this.color );
            cellFonts.add( format );
          }
        }
        // Next element
        event = parser.next( );
      }
      }
      finally {
        stream.close( );
      }

    }
    catch(final XmlPullParserException | IOException e) { /* Quiet */ }

    //
    // Parse sheet XML
    //
    try {
      String filepath = this.tempDir + "xl/worksheets/sheet.xml";
      if(utils.exists( filepath ) == false) {
        filepath = this.tempDir + "xl/worksheets/sheet1.xml";
      }
      final FileInputStream stream = new FileInputStream( filepath );
      try {
      final XmlPullParser parser = XmlPullParserFactory.newInstance( ).newPullParser( );
      parser.setInput( stream, "UTF-8" );
      int event = parser.getEventType( );
      boolean hasContent = false;
      // Current string type (as defined on 'c' node)
      int type = 0;
      int column = 0;
      int index = -1;
      boolean isWaitingForText = false;

      while(event != XmlPullParser.END_DOCUMENT) {
        // Read elements
        if(event == XmlPullParser.START_TAG) {
          // Start of row
          if(parser.getName( ).equals( "row" )) {
            value.setLength( 0 );
            hasContent = false;
            isWaitingForText = false;
            column = 0;
          }
          // Start of column
          else if(parser.getName( ).equals( "c" )) {
            final int cellColumn = columnNumber( parser.getAttributeValue( null, "r" ) );
            final String str = parser.getAttributeValue( null, "t" );
            final String styleId = parser.getAttributeValue(null, "s");
            index = styleId == null ? -1 : utils.parseInt(styleId);

            // Shared string
            if(str != null && str.equals( "s" )) {
              type = 1;
            }
            // Inline string
            else if(str != null && str.equals( "inlineStr" )) {
              type = 2;
            }
            // Default number string
            else {
              type = 0;
            }
            // Tab separators, also for skipped empty cells
            for(; column < cellColumn; column++) {
              if(column != 0) {
                value.append( "\t" );
              }
            }
            isWaitingForText = false;
          }
          // Start of cell value or inline text
          else if(parser.getName( ).equals( "v" ) || parser.getName( ).equals( "t" )) {
            buffer = "";
            isWaitingForText = true;
          }
          else {
            isWaitingForText = false;
          }
        }
        // Check for tags identifying the end of a value or a row
        else if(event == XmlPullParser.END_TAG) {
          // End of row, keep rows with content
          if(parser.getName( ).equals( "row" )) {
            if(hasContent) {
              text.append( value );
              text.append( "\n" );
            }
            value.setLength( 0 );
            hasContent = false;
            column = 0;
          }
          //
          // Handle multi format strings located in 'sharedStrings.xml'
          //
          else if(parser.getName( ).equals( "v" ) && type == 1) {
            final int stringIndex = utils.parseInt( buffer );
            if(stringIndex < stringDictionary.size( )) {
              // Find the cell style formatting
              RunFormat cellFont = null;
              if(index != -1 && index < cellXfFonts.size( )) {
                final int fontIndex = cellXfFonts.get( index );
                if(fontIndex < cellFonts.size( )) {
                  cellFont = cellFonts.get( fontIndex ); }
              }

              // Join elements into an HTML string
              final SharedStringItem item = stringDictionary.get( stringIndex );
              for(final RichTextRun str: item.runs) {
                // Check for inline formatting
                String output = escapeHtml( str.text );
                RunFormat format = str.format;
                if(format == null) {
                  format = cellFont; }
                if(format != null) {
                  // Check color
                  if(format.color != null && format.color.matches( "[0-9A-Fa-f]+" )) {
                    output = String.format( Locale.US, "<span style=\"color: #%s;\">%s</span>", format.color, output );
                  }
                  if(format.superscript) {
                    output = String.format( Locale.US, "<sup>%s</sup>", output );
                  }
                  if(format.subscript) {
                    output = String.format( Locale.US, "<sub>%s</sub>", output );
                  }
                  if(format.italic) {
                    output = String.format( Locale.US, "<i>%s</i>", output );
                  }
                  if(format.underline) {
                    output = String.format( Locale.US, "<u>%s</u>", output );
                  }
                  if(format.bold) {
                    output = String.format( Locale.US, "<b>%s</b>", output );
                  }
                }

                // Append buffer
                if(output.length( ) != 0) {
                  value.append( output );
                  hasContent = true;
                }
              }
            }

            buffer = "";
          }
          //
          // Plain text string in cell
          //
          else if(parser.getName( ).equals( "v" ) || parser.getName( ).equals( "t" )) {
            final String output = escapeHtml( buffer.replace( "\n", "\u000b" ) );
            if(output.length( ) != 0) {
              value.append( output );
              hasContent = true;
            }
            buffer = "";
          }
          isWaitingForText = false;
        }
        // Inner contents of value
        else if(isWaitingForText && event == XmlPullParser.TEXT) {
          buffer = parser.getText( );
        }
        // Next element
        event = parser.next( );
      }
      }
      finally {
        stream.close( );
      }

    }
    catch(final XmlPullParserException | IOException e) {
      return null;
    }

    return text.toString( );
  }

  //
  // Column number
  //
  private int columnNumber( final String reference ) {
    if(reference == null) {
      return 0; }
    int n = 0;
    for(int i = 0; i < reference.length( ); i++) {
      final char c = reference.charAt( i );
      if(c < 'A' || c > 'Z') {
        break; }
      if(n != 0) {
        n *= 26; }
      n += c - 64;
    }
    return n;
  }

  //
  // Expand xlsx zip file into temporary folder, preserving structure
  //
  @SuppressWarnings( "checkstyle:all" )
  private void extractZip( final String filepath ) {
    // Setup folder structure for unzipping
    utils.deleteDir( this.tempDir );
    utils.createDir( this.tempDir );

    ZipFile zip = null;
    try {
      zip = new ZipFile( new File( filepath ) );
    }
    catch(final IOException e) { }
    if(zip == null) {
      return; }

    //
    // Gather folders in zip files
    //
    final ArrayList< String > folders = new ArrayList<>( );
    final Enumeration< ? extends ZipEntry > e1 = zip.entries( );
    while(e1.hasMoreElements( )) {
      final ZipEntry ze = e1.nextElement( );
      if(ze.isDirectory( ) == false) {
        final String path = ze.getName( );
        // Skip entries that would escape the temporary folder
        if(path.contains( ".." )) {
          continue; }
        if(path.indexOf( "/" ) != -1) {
          final String str = this.utils.getTopFolder( path );
          if(!folders.contains( str )) {
            folders.add( str ); }
        }
      }
    }
    Collections.sort( folders );

    //
    // Setup folder structure
    //
    for(final String dir: folders) {
      utils.createDir( this.tempDir + dir ); }

    //
    // Copy files
    //
    final Enumeration< ? extends ZipEntry > e2 = zip.entries( );
    while(e2.hasMoreElements( )) {
      final ZipEntry ze = e2.nextElement( );
      // Find compressed file
      if(ze.isDirectory( ) == false) {
        // Skip entries that would escape the temporary folder
        if(ze.getName( ).contains( ".." )) {
          continue; }
        final String dst = this.tempDir + ze.getName( );

        // Read block
        InputStream stream = null;
        try {
          stream = zip.getInputStream( ze );
        }
        catch(final IOException e) { }

        if(stream != null) {
          try {
          final byte[] buffer = this.utils.readStream( stream );
          this.utils.writeFile( buffer, dst );
          }
          catch(final IOException e) { }
        }
      }
    }

    try {
      zip.close( );
    }
    catch(final IOException e) { }
  }

  // Helper to convert tab separated data to a table
  // Each element in the outer table represents a row, and then each element
  // in that row is a cell
  private ArrayList< String[] > splitRows( final String input ) {
    // Escape xml chars first
    final String str = input.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "'", "&apos;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    final ArrayList< String[] > rows = new ArrayList<>( );
    final String[] lines = str.split( "\r\n", -1 );
    for(final String line: lines) {
      final String[] cells = line.split( "\t", -1 );
      rows.add( cells );
    }
    return rows;
  }

  //
  // Compress folder to another file
  //
  @SuppressWarnings( "checkstyle:all" )
  private boolean zipDirectory( final String path, final String filepath ) {
    boolean ok = false;
    ZipOutputStream zip = null;
    try {
      zip = new ZipOutputStream( new FileOutputStream( filepath ) );
      this.addToZip( new File( path ), null, zip );
      zip.flush( );
      zip.close( );
      ok = true;
    }
    catch(final Exception e) { }
    return ok;
  }

  // Helper to map indexed colors
  String indexedColor( final int value ) {
    String str = null;
    if(value < 0 || value > 63) {
      return str;
    }
    else if(value == 0) {
      str = "000000";
    } // Black
    else if(value == 1) {
      str = "FFFFFF";
    } // White
    else if(value == 2) {
      str = "FF0000";
    } // Red
    else if(value == 3) {
      str = "00FF00";
    } // BrightGreen
    else if(value == 4) {
       str = "0000FF";
       }                 // Blue
    else if(value == 5) {
      str = "FFFF00";
    } // Yellow
    else if(value == 6) {
      str = "FF00FF";
    } // Pink
    else if(value == 7) {
      str = "00FFFF";
    } // Turquoise
    else if(value == 8) {
      str = "000000";
    } // Black **
    else if(value == 9) {
      str = "FFFFFF";
    } // White **
    else if(value == 10) {
      str = "FF0000";
    } // Red **
    else if(value == 11) {
      str = "00FF00";
    } // BrightGreen **
    else if(value == 12) {
      str = "0000FF";
    } // Blue **
    else if(value == 13) {
      str = "FFFF00";
    } // Yellow **
    else if(value == 14) {
      str = "FF00FF";
    } // Pink **
    else if(value == 15) {
      str = "00FFFF";
    } // Turquoise **
    else if(value == 16) {
      str = "800000";
    } // DarkRed
    else if(value == 17) {
      str = "008000";
    } // Green
    else if(value == 18) {
      str = "000080";
    } // DarkBlue
    else if(value == 19) {
      str = "808000";
    } // DarkYellow
    else if(value == 20) {
      str = "800080";
    } // Violet
    else if(value == 21) {
      str = "008080";
    } // Teal
    else if(value == 22) {
      str = "C0C0C0";
    } // Grey25
    else if(value == 23) {
      str = "808080";
    } // Grey50
    else if(value == 24) {
      str = "9999FF";
    } // Periwinkle
    else if(value == 25) {
      str = "993366";
    } // Plum
    else if(value == 26) {
      str = "FFFFCC";
    } // IvoryColor
    else if(value == 27) {
      str = "CCFFFF";
    } // LightTurquoise
    else if(value == 28) {
      str = "660066";
    } // DarkPurple
    else if(value == 29) {
      str = "FF8080";
    } // Coral
    else if(value == 30) {
      str = "0066CC";
    } // OceanBlue
    else if(value == 31) {
      str = "CCCCFF";
    } // IceBlue
    else if(value == 32) {
      str = "000080";
    } // DarkBlue **
    else if(value == 33) {
      str = "FF00FF";
    } // Pink **
    else if(value == 34) {
      str = "FFFF00";
    } // Yellow **
    else if(value == 35) {
      str = "00FFFF";
    } // Turquoise **
    else if(value == 36) {
      str = "800080";
    } // Violet **
    else if(value == 37) {
      str = "800000";
    } // DarkRed **
    else if(value == 38) {
      str = "008080";
    } // Teal **
    else if(value == 39) {
      str = "0000FF";
    } // Blue **
    else if(value == 40) {
      str = "00CCFF";
    } // SkyBlue
    else if(value == 41) {
      str = "CCFFFF";
    } // LightTurquoise **
    else if(value == 42) {
      str = "CCFFCC";
    } // LightGreen
    else if(value == 43) {
      str = "FFFF99";
    } // LightYellow
    else if(value == 44) {
      str = "99CCFF";
    } // PaleBlue
    else if(value == 45) {
      str = "FF99CC";
    } // Rose
    else if(value == 46) {
      str = "CC99FF";
    } // Lavender
    else if(value == 47) {
      str = "FFCC99";
    } // Tan
    else if(value == 48) {
      str = "3366FF";
    } // LightBlue
    else if(value == 49) {
      str = "33CCCC";
    } // Aqua
    else if(value == 50) {
      str = "99CC00";
    } // Lime
    else if(value == 51) {
      str = "FFCC00";
    } // Gold
    else if(value == 52) {
      str = "FF9900";
    } // LightOrange
    else if(value == 53) {
      str = "FF6600";
    } // Orange
    else if(value == 54) {
      str = "666699";
    } // BlueGray
    else if(value == 55) {
      str = "969696";
    } // Gray40
    else if(value == 56) {
      str = "003366";
    } // DarkTeal
    else if(value == 57) {
      str = "339966";
    } // SeaGreen
    else if(value == 58) {
      str = "003300";
    } // VeryDarkGreen
    else if(value == 59) {
      str = "333300";
    } // OliveGreen
    else if(value == 60) {
      str = "993300";
    } // Brown
    else if(value == 61) {
      str = "993366";
    } // Plum **
    else if(value == 62) {
      str = "333399";
    } // IndigoColor
    else if(value == 63) {
      str = "333333";
    } // Gray80
    return str;
  }

  // buildWorkbook(): Write tab separated data into a new xlsx file, returns an error message or null
  public String buildWorkbook( final String source, final String filepath ) {
    //
    // Extract template to tempfile
    //
    final String emptyBook = settings.getDataPath( ) + "Temp/EmptyBook.xlsx";
    utils.deleteFile( emptyBook );
    utils.extractAsset( "EmptyBook.xlsx", emptyBook, true );
    this.extractZip( emptyBook );

    //
    // Read first sheet
    //
    final String templateFilepath = this.tempDir + "xl/worksheets/sheet1.xml";
    String xml = utils.readTextFile( templateFilepath, false );
    if(xml == null) {
      return "Unable to read template workbook"; }

    //
    // Build rows of data
    //
    final ArrayList< String[] > cellGrid = this.splitRows( source );
    final ArrayList< String > block = new ArrayList<>( );
    block.add( "<sheetData>" );
    int rowIndex = 1;
    for(final String[] cells: cellGrid) {
      block.add( String.format( Locale.US, "<row r=\"%d\">", rowIndex ) );
      int columnIndex = 1;

      // Write out row data
      for(final String value: cells) {
        final String column;
        final int alphabetSize = 26;
        if(columnIndex > alphabetSize) {
          column = String.format( Locale.US, "%c%c", (char) ( ( columnIndex - 1 ) / 26 ) + 64, (char) ( ( columnIndex - 1 ) % 26 ) + 65 ); }
        else {
          column = String.format( Locale.US, "%c", (char) ( columnIndex - 1 ) + 65 ); }

        // Write cell
        final String str = String.format( Locale.US, "<c r=\"%s%d\" t=\"inlineStr\"><is><t>%s</t></is></c>", column, rowIndex, value );
        block.add( str );
        columnIndex++;
      }
      block.add( "</row>" );
      rowIndex++;
    }
    block.add( "</sheetData>" );

    //
    // Substitute data into file and save
    //
    final String key = "<sheetData/>";
    xml = xml.replace( key, utils.joinLines( block, "" ) );
    xml = this.utils.normalize( xml );
    if(utils.writeFile( xml, templateFilepath ) != null) {
      return "Error creating worksheet."; }

    //
    // Compress file to zip
    //
    if(zipDirectory( this.tempDir, filepath ) == false) {
      return "Error creating xlsx file."; }
    return null;
  }

  public String writeWorkbook( final String source, final String filepath ) {
    return buildWorkbook( source, filepath ); }

  public String convert( final String source, final String filepath ) {
    return buildWorkbook( source, filepath ); }

  public HttpResponse readWorkbook( final String filepath ) {
    return readSheet( filepath ); }

  // readSheet(): Extract first worksheet from workbook to string
  public HttpResponse readSheet( final String filepath ) {
    final HttpResponse response = new HttpResponse( );
    this.extractZip( filepath );
    final String xml = readSheetText( 1 );
    if(xml == null) {
      response.error = "Error reading worksheet.";
      return response; }

    // Done
    if(xml.length( ) == 0) {
      response.error = "No data found on worksheet.";
      return response; }
    response.body = xml;
    return response;
  }

}
