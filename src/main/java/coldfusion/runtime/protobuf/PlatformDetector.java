/*
 * Reads the JVM's os.name and os.arch properties and maps them onto the two enums, whose values
 * are the folder names used for the bundled tools.
 */
package coldfusion.runtime.protobuf;

/**
 * The operating system and processor, named as the folders of the bundled tools
 * ({@code bin/protoc/<os>/<arch>}).
 */
public final class PlatformDetector {
   private PlatformDetector() {
   }

   public enum OS {
      WINDOWS("windows"), MAC("mac"), LINUX("linux");

      private final String value;

      OS(String value) {
         this.value = value;
      }

      public String getValue() {
         return value;
      }
   }

   public enum Arch {
      X86_64("x86_64"), AARCH64("aarch64");

      private final String value;

      Arch(String value) {
         this.value = value;
      }

      public String getValue() {
         return value;
      }
   }

   public static OS getOS() {
      String os = System.getProperty("os.name", "").toLowerCase();
      // Any name that does not start with windows or mac, including an unset property, is treated
      // as LINUX.
      return os.startsWith("windows") ? OS.WINDOWS : os.startsWith("mac") ? OS.MAC : OS.LINUX;
   }

   public static Arch getOsArchitecture() {
      String arch = System.getProperty("os.arch", "").toLowerCase();
      // Both arm64 and aarch64 map to AARCH64; any other value is X86_64.
      return arch.equals("aarch64") || arch.equals("arm64") ? Arch.AARCH64 : Arch.X86_64;
   }
}
