/*
 * Writes a filter file that blocks HashMap, allows TreeMap, caps arrays at 1000 and caps a packet
 * at 2000 elements. It points the service root at that file and deserializes packets through
 * DeserializerWorker. The tests check how packet values map to Java values and that the class
 * allow-list covers struct and recordset types. They also check that malformed, DOCTYPE-bearing,
 * too deep, too long and too large packets are refused.
 */
package coldfusion.wddx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.wddx.DeserializerWorker.InvalidWddxPacketException;

import coldfusion.server.CFService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter reads <lib>/cfserialfilter.txt once, on first use, which is here. */
class WddxFilterTest {
   static String root;

   @BeforeAll
   static void filterFile(@TempDir Path dir) throws Exception {
      Files.createDirectories(dir.resolve("lib"));
      Files.writeString(dir.resolve("lib/cfserialfilter.txt"), "!java.util.HashMap;java.util.TreeMap;maxarray=1000;maxelements=2000\n");
      // The previous root is kept so restore() can put it back after all tests.
      root = CFService._rootdir;
      CFService._rootdir = dir.toString();
   }

   @AfterAll
   static void restore() {
      CFService._rootdir = root;
   }

   static String packet(String data) {
      // Wraps the data in a minimal packet with an empty header.
      return "<wddxPacket version='1.0'><header/><data>" + data + "</data></wddxPacket>";
   }

   /** A packet is read into values; the classes it names go through the allow-list. */
   @Test
   void deserializeUnderTheAllowList() {
      Map<?, ?> value = (Map<?, ?>) DeserializerWorker.deserialize(packet("<struct>"
            + "<var name='n'><number>42</number></var><var name='s'><string>a<char code='0a'/>b</string></var>"
            + "<var name='list'><array length='2'><boolean value='true'/><null/></array></var>"
            + "<var name='map'><struct type='java.util.TreeMap'><var name='k'><string>v</string></var></struct></var>"
            + "<var name='ordered'><struct type='ORDERED'/></var>"
            + "<var name='q'><recordset rowCount='1' fieldNames='id'><field name='id'><number>7</number></field></recordset></var>"
            + "</struct>"));
      // Numbers come back as Double. The struct answers "N" for the var named n as well as "s" for
      // s, so its key lookup ignores case.
      assertEquals(42.0, value.get("N"));
      // The char element with code 0a becomes a newline inside the string.
      assertEquals("a\nb", value.get("s"));
      Array list = (Array) value.get("list");
      assertEquals(true, list.get(0));
      assertEquals(null, list.get(1));
      // A struct's type attribute names the map class to build, here TreeMap, which the file
      // allows.
      assertEquals(TreeMap.class, value.get("map").getClass());
      assertEquals("v", ((Map<?, ?>) value.get("map")).get("k"));
      assertInstanceOf(LinkedHashMap.class, value.get("ordered"));
      // A recordset comes back as a map from column name to an Array of that column's values.
      assertEquals(7.0, ((Array) ((Map<?, ?>) value.get("q")).get("id")).get(0));

      // ProcessBuilder is not named in the file, so the built-in list refuses it, and the message
      // names the class.
      InvalidWddxPacketException e = assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<struct type='java.lang.ProcessBuilder'/>")));
      assertTrue(e.getMessage().contains("java.lang.ProcessBuilder is blocked"), e.getMessage());
      // the file's entries come before the built-in list
      assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<struct type='java.util.HashMap'/>")));
      assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<recordset type='java.lang.Runtime' rowCount='0' fieldNames='a'/>")));
      // The exact QueryTable name passes while a longer name starting with it does not, so names
      // are not matched by prefix.
      assertTrue(WddxFilter.invoke("coldfusion.sql.QueryTable", false));
      assertFalse(WddxFilter.invoke("coldfusion.sql.QueryTableX", false));
      // The file sets no depth, so this limit of 64 is the one in force for the depth tests below.
      assertEquals(64, WddxFilter.getMaxDepth());
   }

   @Test
   void malformedDeepAndLargePacketsAreRefused() {
      InvalidWddxPacketException e = assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<array length='1'><string>x</array>")));
      assertTrue(e.getMessage().contains("malformed"), e.getMessage());
      assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<number>ten</number>")));
      // the DTD-free parser still refuses a DOCTYPE
      assertThrows(InvalidWddxPacketException.class, () -> DeserializerWorker.deserialize(
            "<!DOCTYPE wddxPacket [<!ENTITY x 'y'>]>" + packet("<string>&x;</string>")));

      // 65 nested arrays are one level too deep, while the 64 below are accepted.
      String deep = "<array length='1'>".repeat(65) + "<null/>" + "</array>".repeat(65);
      e = assertThrows(InvalidWddxPacketException.class, () -> DeserializerWorker.deserialize(packet(deep)));
      assertTrue(e.getMessage().contains("deeper than 64"), e.getMessage());
      String ok = "<array length='1'>".repeat(64) + "<null/>" + "</array>".repeat(64);
      assertInstanceOf(Array.class, DeserializerWorker.deserialize(packet(ok)));

      e = assertThrows(InvalidWddxPacketException.class,
            () -> DeserializerWorker.deserialize(packet("<array length='1001'></array>")));
      assertTrue(e.getMessage().contains("longer than 1000"), e.getMessage());
      // Here the declared length is 1 but 1001 children follow, so the actual children are counted
      // too.
      String many = "<array length='1'>" + "<null/>".repeat(1001) + "</array>";
      assertThrows(InvalidWddxPacketException.class, () -> DeserializerWorker.deserialize(packet(many)));
      // Each array keeps to maxarray=1000, yet the struct holding two of them trips
      // maxelements=2000.
      String part = "<var name='a'><array length='0'>" + "<null/>".repeat(1000) + "</array></var>";
      e = assertThrows(InvalidWddxPacketException.class, () -> DeserializerWorker.deserialize(packet("<struct>" + part + part + "</struct>")));
      assertTrue(e.getMessage().contains("more than 2000"), e.getMessage());
   }
}
