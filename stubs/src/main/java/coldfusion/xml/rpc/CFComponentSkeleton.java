// Stand-in for the CFML engine's type of generated component skeletons.
package coldfusion.xml.rpc;

public interface CFComponentSkeleton {
}
