// Stand-in for the cfstat server inside the metrics service (part of the runtime that is not
// here): it speaks the cfstat protocol on 127.0.0.1 and answers with figures of the running JVM.
package coldfusion.tools;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.Service;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfstatServer implements Service, CfstatConstants {
   private volatile ServerSocket socket;
   private volatile Thread acceptor;
   private volatile long requests;

   /** Port from {@code cfstatport} in {@code <root>/lib/neo-metric.xml}, else 7989 (0 picks a free one). */
   public void start() {
      int port = 7989;
      try {
         File f = CFService.getFile("neo-metric.xml");
         Matcher m = Pattern.compile("(?is)<var\\s+name=\"cfstatport\"\\s*>\\s*<string>\\s*(\\d+)")
               .matcher(f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath())) : "");
         if (m.find()) {
            port = Integer.parseInt(m.group(1));
         }
         ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
         socket = s;
         Thread t = new Thread(() -> accept(s), "cfstat");
         t.setDaemon(true);
         t.start();
         acceptor = t;
      } catch (IOException e) {
         CFLogs.SERVER_LOG.error("cfstat server could not listen on port " + port, e);
      }
   }

   private void accept(ServerSocket s) {
      while (!s.isClosed()) {
         try {
            Socket c = s.accept();
            Thread t = new Thread(() -> serve(c), "cfstat-client");
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            return;
         }
      }
   }

   private void serve(Socket c) {
      try (c; ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
         out.flush();
         ObjectInputStream in = new ObjectInputStream(c.getInputStream());
         while (true) {
            int request = in.readInt();
            requests++;
            if (request == PING_REQUEST) {
               out.writeInt(0);
               out.writeInt(0);
            } else if (request == METRIC_DATA_REQUEST) {
               out.writeInt(0);
               out.writeObject(metrics());
            } else {
               out.writeInt(-1);
               out.writeUTF("unknown request " + request);
            }
            out.flush();
         }
      } catch (IOException e) {
         // the client went away
      }
   }

   private Hashtable<String, Object> metrics() {
      Runtime rt = Runtime.getRuntime();
      Hashtable<String, Object> h = new Hashtable<>();
      h.put("freeMemory", rt.freeMemory());
      h.put("totalMemory", rt.totalMemory());
      h.put("maxMemory", rt.maxMemory());
      h.put("usedMemory", rt.totalMemory() - rt.freeMemory());
      h.put("threads", Thread.activeCount());
      h.put("processors", rt.availableProcessors());
      h.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
      h.put("loadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
      h.put("requests", requests);
      return h;
   }

   public void stop() {
      try {
         if (socket != null) {
            socket.close();
            // The port is let go once the accepting thread has left accept, so a restart can bind it.
            acceptor.join(5000);
         }
      } catch (IOException | InterruptedException e) {
         CFLogs.SERVER_LOG.error(e);
      }
   }

   public void restart() {
      stop();
      start();
   }

   public int getStatus() {
      return socket != null && !socket.isClosed() ? 0 : 1;
   }
}
