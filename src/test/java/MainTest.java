/*
 * Runs Main.main as a command-line user would and checks what it prints to System.out against a
 * one-connection socket responder, or a JDK HttpServer, bound to the loopback address. The before
 * and after methods swap System.out for a buffer, and run returns only that call's output. fetch
 * starts the responder thread, which records the request headers into the shared request field. It
 * also sets port, which base() and the error assertions read afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs Main as a user would, against a small HTTP responder on 127.0.0.1 and a free port. */
public class MainTest {
  private static final String PATH = "/dir/page.html";
  private static final String BASED = "<html><head><base href=\"http://x/\"></head>";
  /**
   * Shared by every run call; it is reset first, so leftover output from an earlier call never
   * leaks into a later result.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;
  /**
   * Written by the responder thread and read by the test thread after join; volatile makes that
   * write visible across threads.
   */
  private volatile String request;
  private int port;

  @Before
  public void captureOut() {
    stdout = System.out;
    // Autoflush pushes each println into the buffer, so out.toString() sees everything Main
    // printed.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restoreOut() {
    System.setOut(stdout);
  }

  private String run(String... args) {
    out.reset();
    Main.main(args);
    return out.toString();
  }

  /**
   * Serves one connection: reads the request, writes response (none when null), then closes, or
   * with keepOpen waits until the client closes. Returns what Main printed.
   */
  private String fetch(String response, boolean keepOpen, String... more) throws Exception {
    // Port 0 asks the system for a free port, backlog 1 allows a single pending connection, and
    // binding to loopback keeps the socket off outside networks.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = server.getLocalPort();
      Thread responder = new Thread(() -> {
        try (Socket s = server.accept()) {
          BufferedReader in = new BufferedReader(
              new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
          StringBuilder text = new StringBuilder();
          // Stops at the blank line that ends the headers or at end of stream; Main's request is
          // expected to carry no body.
          for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            text.append(line).append('\n');
          }
          request = text.toString();
          if (response != null) {
            s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
          }
          // Keeps the socket open by blocking until the client closes it, so Main never sees end
          // of stream and must stop reading by its own timeout.
          if (keepOpen) {
            in.read();
          }
        } catch (IOException e) {
          // The exception text lands in request, so a failing equality assertion shows what went
          // wrong on the server side.
          request = e.toString();
        }
      });
      responder.start();
      // Arguments are host, path and port, followed by any extras such as "test".
      String[] args = new String[3 + more.length];
      args[0] = "127.0.0.1";
      args[1] = PATH;
      args[2] = String.valueOf(port);
      System.arraycopy(more, 0, args, 3, more.length);
      String printed = run(args);
      // The wait is capped at 5 seconds, so a responder whose accept never returns cannot hang the
      // test.
      responder.join(5000);
      return printed;
    }
  }

  /**
   * Reads the port left by the latest fetch or server, so call it only after that has run.
   */
  private String base() {
    return "<BASE HREF=\"http://127.0.0.1:" + port + PATH + "\">";
  }

  private String page(String html) throws Exception {
    return fetch("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + html, false);
  }

  @Test
  public void noArgumentsPrintsUsage() {
    String printed = run();
    assertTrue(printed.contains(Version.fullVersion(null)));
    assertTrue(printed.contains(Version.COPYRIGHT + " " + Version.AUTHOR));
    assertTrue(printed.contains("java -jar HttpGet.jar host [path [port [test]]]"));
  }

  @Test
  public void fetchesAndTranslatesPage() throws Exception {
    String printed = page("<html><head><title>T</title></head><body><ScRiPt>go()</sCrIpT>"
        + "<p>Hi</p><NOSCRIPT>no</noscript></body></html>");
    assertEquals("GET " + PATH + " HTTP/1.0\nHost: 127.0.0.1\nUser-Agent: HttpGet 1.0.0\n", request);
    assertEquals("<html><head>\n" + base() + "<title>T</title></head><body><p>Hi</p></body></html>",
        printed);
    // A server that streams its reply answers the HTTP/1.0 request unchunked.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(PATH, exchange -> {
      // A length of 0 tells HttpServer the body length is unknown, so it streams the body until
      // close.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("<html><head></head><p>Hi</p></html>".getBytes());
      exchange.close();
    });
    server.start();
    try {
      port = server.getAddress().getPort();
      assertEquals("<html><head>\n" + base() + "</head><p>Hi</p></html>",
          run("127.0.0.1", PATH, String.valueOf(port)));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void translationRules() throws Exception {
    assertEquals(BASED + "<p>x</p>", page(BASED + "<p>x</p>"));
    String printed = page("<p>x</p>");
    // With no base tag in the page, the expected output places one inside a new HEAD block ahead
    // of the body.
    assertEquals("<HEAD>\n" + base() + "\n</HEAD>\n<p>x</p>", printed);
    assertEquals(BASED + "<p>after</p>",
        page(BASED + "<script>document.write(\"<script></script>\");</script><p>after</p>"));
    // A script tag that is never closed is expected to pass through unchanged.
    assertEquals(BASED + "<script>go();<p>rest</p>", page(BASED + "<script>go();<p>rest</p>"));
  }

  @Test
  public void readEndsOnTimeouts() throws Exception {
    long start = System.nanoTime();
    // The connection stays open after the reply, so Main returning within ten seconds shows that
    // its read ends on a timeout.
    assertEquals(BASED + "<p>x</p>", fetch("HTTP/1.1 200 OK\r\n\r\n" + BASED + "<p>x</p>", true));
    assertTrue(System.nanoTime() - start < 10_000_000_000L);
    // Nothing is sent and the connection stays open, so the read can only time out, and Main is
    // expected to report a socket exception.
    String printed = fetch(null, true);
    assertTrue(printed, printed.startsWith("Exception on socket for 127.0.0.1 port " + port + ":\n"));
  }

  @Test
  public void testModePrintsRawResponse() throws Exception {
    String response = "HTTP/1.0 200 OK\r\nX-Test: 1\r\n\r\n<html><script>go()</script></html>";
    String printed = fetch(response, false, "test");
    assertTrue(printed, printed.startsWith("127.0.0.1\n" + PATH + "\n" + port + "\ntest\n"
        + "SO LINGER is -1\nSO TIMEOUT is 0\nTCP NO DELAY is "));
    assertTrue(printed, printed.endsWith("\nGET " + PATH + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
        + "User-Agent: HttpGet 1.0.0\r\n\r\n\n" + response));
  }

  @Test
  public void errorPaths() throws Exception {
    // Binding and then closing takes a free port that has no listener afterwards, so connecting to
    // it is expected to fail.
    int closed;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = s.getLocalPort();
    }
    String printed = run("127.0.0.1", "/", String.valueOf(closed));
    assertTrue(printed, printed.startsWith("I/O Exception "));
    assertTrue(printed, printed.endsWith(" connecting to 127.0.0.1 on port " + closed + ".\n"));
    // "eighty" is not a number, yet the expected output shows port 80. The reserved .invalid
    // domain never resolves.
    assertEquals("nosuch.invalid\n/\n80\ntest\nUnknown http host nosuch.invalid (port 80).\n",
        run("nosuch.invalid", "/", "eighty", "test"));
  }
}
