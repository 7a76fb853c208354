// Stand-in for the CFML engine's information about a template-based (custom) tag.
package coldfusion.jsp;

public class JSTTagInfo {
}
