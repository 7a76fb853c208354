// Stand-in for the .NET bridge's class loader (JNBridge), which cannot be had here: classes of
// .NET assemblies would come from it. It loads nothing of its own, so the .NET branch stays idle.
package coldfusion.runtime.dotnet;

public class DotNetDynamicClassLoader extends ClassLoader {
   public DotNetDynamicClassLoader(ClassLoader parent) {
      super(parent);
   }
}
