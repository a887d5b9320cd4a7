/**
 * Holds constants naming the program and release; fullVersion joins them into one banner, adding
 * the parenthetical between spaces only when it is non-null.
 */
public class Version {
  public static final String NAME = "HttpGet";
  public static final String TITLE = "A translating HTTP GET program";
  public static final String VERSION = "1.0.0";
  public static final String COPYRIGHT = "Copyright 2001";
  public static final String AUTHOR = "Jordan P. Avery";

  public static final String fullVersion(String parenthetical) {
    return(NAME+" "+VERSION+" - "+TITLE+(parenthetical == null ? " " : " "+parenthetical+" ")+COPYRIGHT+" "+AUTHOR);
  }
}
