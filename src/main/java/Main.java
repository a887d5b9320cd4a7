/**
 * Reads positional arguments host, path, port and test flag, then builds a HttpGet, whose
 * constructor performs the whole fetch; without arguments it prints the version and usage text.
 * Path defaults to "/" and port to 80, and an unparsable port also falls back to 80. Each argument
 * is read only when the earlier ones are present, and a fourth argument of any value turns on test
 * mode, which first echoes the parsed values.
 */
public class Main {

  public static void main(String[] args) {
    String host;
    int port = 80;
    String path = "/";
    boolean test = false;

    if (args.length > 0) {
      host = args[0];
      if (args.length > 1) {
        path = args[1];
        if (args.length > 2) {
          try {
            port = Integer.parseInt(args[2]);
          } catch (NumberFormatException e) {
            port = 80;
          }
          if (args.length > 3) {
            test = true;
          }
        }
      }
      if (test) {
        System.out.println(host);
        System.out.println(path);
        System.out.println(port);
        System.out.println("test");
      }
      new HttpGet(host, port, path, test);
    } else {
      System.out.println("\n"+Version.fullVersion(null));
      System.out.println(Version.COPYRIGHT+" "+Version.AUTHOR+"\n");
      System.out.println("\nJava 1 Syntax: jre -cp . HttpGet.zip Main host [path [port [test]]]");
      System.out.println("\nJava 2 Syntax: java -jar HttpGet.jar host [path [port [test]]]");
      System.out.println("\nWhere host is the host part of the URL to get, path is the path part of the URL");
      System.out.println("to get (the default is /), port is the host port (the default is 80), and test");
      System.out.println("generates debug output and gets the web page without translation. For example,");
      System.out.println("to save the processed web page http://www.sluggy.com/daily.php using Java 2,");
      System.out.println("you could use : java -jar HttpGet.jar www.sluggy.com /daily.php > sluggy.html");
      System.out.flush();
    }
  }

  Main() {
  }
}
