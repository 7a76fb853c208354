package coldfusion.compiler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * JMS Message selectors are SQL92 like statement, however evaluates as boolean expression.
 * This class parses this selector string and then validates all nodes in its AST
 * to ensure that there are no illegal constructs.
 * Built on the existing parsers for CF expressions, it allows the usual set of operators,
 * it guarantees a single expression and the expression is secure w.r.t function calls.
 * An exception is thrown when the selector string is not successfully parsed.
 */
public final  class  SelectorSecurityValidator
{
    // node ids of the operators permitted in a selector
    private static final Set<Integer> ALLOWED_OPERATORS = new HashSet<Integer>(Arrays.asList(
            216, 217, 214, 213, 209,
            210, 218, 219, 220,
            221, 222, 223, 239,
            240, 224, 225, 203,
            215, 200, 201, 202,
            204, 205, 206, 207,
            237, 238));

    private SelectorSecurityValidator()
    {
    }

    /**
     * Security validation of the JMS message selector.
     * Returns false if message selector is not safe to use.
     * @param selector
     * @throws ParseException if the selector cannot be parsed
     */
    public static boolean isSafeSelector(String selector) throws ParseException {
        // A null or blank selector applies no filtering, so it is accepted without being parsed.
        if (selector == null || selector.trim().isEmpty()) {
        	return true;
        }

        // Unparseable input throws ParseException instead of returning false.
        ASTcfscriptStatement statement = EvaluateEngine.parse(selector, null);
        return isSafe(statement, new IdentityHashMap<Node, Boolean>());
    }

    private static boolean isSafe(Node node, IdentityHashMap<Node, Boolean> visited){
        // Identity-based visited set: a node reached a second time counts as safe, which also ends
        // the walk on cycles.
        if (node == null || visited.put(node, Boolean.TRUE) != null){
            return true;
        }
        if (node instanceof ASTcfscriptStatement) {
            // Any other statement type rejects the whole selector before its children are visited.
            if (((ASTcfscriptStatement)node).getStatementType() != 4) {
                return false;
            }
        } else if (node instanceof ASToperator) {
            if (!ALLOWED_OPERATORS.contains(node.id)) {
                return false;
            }
        } else if (node instanceof ASTliteral) {
            Vector tokens = ((ASTliteral)node).tokens;
            // Only a literal made of one non-node token passes; a literal with an embedded node is
            // rejected. Literal children are not walked.
            return (tokens.size() == 1 && !(tokens.get(0) instanceof Node));
        } else if (!(node instanceof ASTsimpleVariableReference ||
                node instanceof ASTstructureReference ||
                node instanceof ASTarrayReference)){
            // Every node kind not listed here is rejected.
            return false;
        }
        for (Node child : node.getAllChildren()){
            if (!isSafe(child, visited)) return false;
        }
        // The expression initializer is validated as well as the children.
        return !(node instanceof ExprNode) || isSafe(((ExprNode) node).getExprInitializer(), visited);
    }
}
