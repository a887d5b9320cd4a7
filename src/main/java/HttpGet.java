/*
 * Fetches one web page over a raw socket with an HTTP/1.0 GET request. In test mode it echoes the
 * raw response; otherwise it prints a rewritten HTML page to standard output. All the work runs in
 * the constructor: it builds the request from the fixed parts, opens the connection through
 * setupSock, writes the request, and reads until end of stream or a timeout. It then closes the
 * socket, strips headers and script and noscript blocks, and adds a BASE HREF. The socket and
 * stream fields are shared between setupSock and the constructor.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class HttpGet {
  private int port;
  private InputStream inStream;
  private OutputStream outStream;
  private Socket sock;
  private String host;
  private String request;
  private boolean test;
  private boolean setTimeout;

  /**
   * The request is part1 + path + part3 + host + part5, so path "/a" and host "h" give "GET /a
   * HTTP/1.0\r\nHost: h\r\nUser-Agent: ...\r\n\r\n", where the empty line ends the headers.
   */
  private String part1 = "GET ";
  private String part3 = " HTTP/1.0\r\nHost: ";
  private String part5 =
    "\r\nUser-Agent: HttpGet "+Version.VERSION+"\r\n\r\n";

  public String getHostName() {
    return(host);
  }

  public int getPortNumber() {
    return(port);
  }

  /**
   * Returns true only when the socket and both streams were obtained; on failure it prints a
   * message and returns false, and the constructor then does nothing more.
   */
  private boolean setupSock() {
    boolean result = false;

    try {
      sock = new Socket(host, port);
      if (test) {
        System.out.println("SO LINGER is "+sock.getSoLinger());
        System.out.println("SO TIMEOUT is "+sock.getSoTimeout());
        System.out.println("TCP NO DELAY is "+sock.getTcpNoDelay());
      } else {
        // Outside test mode a 15-second read timeout stops a silent server from blocking the first
        // read indefinitely.
        sock.setSoTimeout(15000);
      }
      inStream = sock.getInputStream();
      outStream = sock.getOutputStream();
      result = true;
    } catch (UnknownHostException e) {
      System.out.println("Unknown http host "+host+" (port "+port+").");
      System.out.flush();
    } catch (IOException e) {
      System.out.println("I/O Exception "+e+" connecting to "+host+" on port "+port+".");
      System.out.flush();
    }

    return(result);
  }

  public HttpGet(String host, int port, String path, boolean test) {
    this.host = host;
    this.port = port;
    this.request = part1+path+part3+host+part5;
    this.test = test;

    if (setupSock()) {
      int c;
      int x;
      StringBuffer output = null;

      if (this.test) {
        System.out.println(request);
      } else {
        output = new StringBuffer(60000);
      }

      // setTimeout stays true until the first byte arrives, then the read timeout drops to 2
      // seconds, so a 2-second pause after data starts ends the read loop.
      setTimeout = true;
      x = 0;
      try {
        /* Send the request line and headers */
        while (x < request.length()) {
          // write(int) sends only the low 8 bits of each char.
          outStream.write(request.charAt(x));
          ++x;
        }
        c = 0;
        while (c != -1) {
          c = inStream.read();
          if (c != -1) {
            if (setTimeout) {
              setTimeout = false;
              sock.setSoTimeout(2000);
            }
            if (this.test) {
              System.out.print((char)c);
            } else {
              output.append((char)c);
            }
          }
        }
      } catch (InterruptedIOException e) {
        // A timeout after data has started is the normal way reading ends, so it is reported only
        // before the first byte or in test mode; the collected output is still processed.
        if (setTimeout || test) {
          System.out.println("Exception on socket for "+host+" port "+port+":");
          System.out.println(e.toString());
        }
      } catch (IOException e) {
        if (setTimeout || test) {
          System.out.println("Exception on socket for "+host+" port "+port+":");
          System.out.println(e.toString());
        }
      }

      try {
        sock.close();
      } catch (IOException e) {
        System.out.println("Exception closing socket for "+host+" port "+port+":");
        System.out.println(e.toString());
      }

      if (!this.test) {
        /* X(HT)ML output tweaks */
        String s;
        int i, j, k;

        // Tags are searched in a lowercased copy and the found indexes are applied to output, so s
        // is rebuilt after every edit.
        s = output.toString().toLowerCase();
        if (s.length() > 0) {
          /* Remove any HTTP headers */
          i = s.indexOf("<");
          if (i >= 0) {
            String h = output.toString();
            output.setLength(0);
            output.append(h.substring(i));
            s = output.toString().toLowerCase();
          }
          /* Remove Javascript */
          i = s.indexOf("<script");
          while (i >= 0) {
            j = s.indexOf("</script>",i);
            // If a "\");" lies within 12 characters after the found end tag, for example j=100 and
            // k=105, that tag is treated as inside a string and the next "</script>" after k is
            // used instead.
            k = s.indexOf("\");", i);
            if ((k > j) && (k < j+12)) {
              j = s.indexOf("</script>", k);
            }
            if (j > i) {
              String h = output.toString();
              output.setLength(0);
              output.append(h.substring(0,i));
              // Adding 9, the length of "</script>", removes the closing tag too.
              output.append(h.substring(j+9));
              s = output.toString().toLowerCase();
              i = s.indexOf("<script");
            } else {
              // Without a closing tag, j is -1 and the loop stops, leaving the rest unchanged.
              i = -1;
            }
          }
          /* Remove NOSCRIPT */
          i = s.indexOf("<noscript");
          while (i >= 0) {
            j = s.indexOf("</noscript>",i);
            if (j > i) {
              String h = output.toString();
              output.setLength(0);
              output.append(h.substring(0,i));
              output.append(h.substring(j+11));
              s = output.toString().toLowerCase();
              i = s.indexOf("<noscript");
            } else {
              i = -1;
            }
          }
          /* Insert BASE HREF if necessary */
          i = s.indexOf("base href");
          if (i < 0) {
            String href = "http://"+host+(port == 80 ? "" : ":"+port)+path;
            i = s.indexOf("<head>");
            if (i >= 0) {
              output.insert(i+6,"\n<BASE HREF=\""+href+"\">");
            } else {
              output.insert(0,"<HEAD>\n<BASE HREF=\""+href+"\">\n</HEAD>\n");
            }
          }
        }

        System.out.print(output.toString());
      }
      System.out.flush();
    }
  }
}
