// Stand-in for the CFML engine's request filter chain link.
package coldfusion.filter;

public abstract class FusionFilter {
   public FusionFilter next;

   public abstract Object invoke(FusionContext context) throws Throwable;
}
