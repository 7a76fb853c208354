// Stand-in for the CFML compiler's syntax tree: the node base class and the expression node kinds
// its expression parser (EvaluateEngine) makes.
package coldfusion.compiler;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Node {
   public int id;
   protected Node[] children;
   protected Node parent;
   protected Token startToken;

   public Node(int id) {
      this.id = id;
   }

   public void jjtSetParent(Node parent) {
      this.parent = parent;
   }

   public Node jjtGetParent() {
      return parent;
   }

   public void jjtAddChild(Node child) {
      children = children == null ? new Node[1] : Arrays.copyOf(children, children.length + 1);
      children[children.length - 1] = child;
      child.jjtSetParent(this);
   }

   public List<Node> getAllChildren() {
      return children == null ? List.of() : Arrays.asList(children);
   }

   public Token getStartToken() {
      return startToken;
   }
}

/** Node kinds (ids) of the expression parser. */
interface Kinds {
   int STATEMENT = 1, LITERAL = 2, VARIABLE = 3, STRUCTURE = 4, ARRAY = 5, CALL = 6, EXPRLIST = 7, ATTRIBUTE = 8;
}

class ExprNode extends Node {
   Node exprInitializer;

   ExprNode(int id) {
      super(id);
   }

   public Node getExprInitializer() {
      return exprInitializer;
   }
}

/** An operator; its id says which (see EvaluateEngine). */
class ASToperator extends ExprNode {
   ASToperator(int id, Token t, Node... operands) {
      super(id);
      startToken = t;
      for (Node n : operands) {
         jjtAddChild(n);
      }
   }
}

/** A literal: its token, and for a string with #expressions# the parts and the expressions. */
class ASTliteral extends ExprNode {
   Vector tokens = new Vector();

   ASTliteral(String value, Node parent) {
      super(Kinds.LITERAL);
      Token t = new Token();
      t.image = value;
      tokens.add(t);
      jjtSetParent(parent);
   }

   ASTliteral(Token t) {
      super(Kinds.LITERAL);
      startToken = t;
      tokens.add(t);
   }
}

class ASTsimpleVariableReference extends ExprNode {
   ASTsimpleVariableReference(Token name) {
      super(Kinds.VARIABLE);
      startToken = name;
   }
}

/** base.key */
class ASTstructureReference extends ExprNode {
   ASTstructureReference(Node base, Token key) {
      super(Kinds.STRUCTURE);
      startToken = key;
      jjtAddChild(base);
      jjtAddChild(new ASTliteral(key));
   }
}

/** base[index] */
class ASTarrayReference extends ExprNode {
   ASTarrayReference(Node base, Node index) {
      super(Kinds.ARRAY);
      jjtAddChild(base);
      jjtAddChild(index);
   }
}

/** A call of a function or method: the callee, then the arguments. */
class ASTfunctionCall extends ExprNode {
   ASTfunctionCall(Node callee) {
      super(Kinds.CALL);
      jjtAddChild(callee);
   }
}

/** A list of expressions; for a tag, its attributes. */
class ASTexprlist extends Node {
   ASTexprlist() {
      super(Kinds.EXPRLIST);
   }

   /** Puts each attribute's value under its name. */
   void populateMap(java.util.Map map) {
      for (Node n : getAllChildren()) {
         if (n instanceof ASTtagAttribute) {
            map.put(((ASTtagAttribute) n).getName(), n.children[0]);
         }
      }
   }
}

/** name = value, in a tag. */
class ASTtagAttribute extends Node {
   private final String name;

   ASTtagAttribute(String name, ExprNode value) {
      super(Kinds.ATTRIBUTE);
      this.name = name;
      jjtAddChild(value);
   }

   public String getName() {
      return name;
   }
}

abstract class StatementNode extends Node {
   StatementNode(int id) {
      super(id);
   }

   public abstract void accept(JJTreeVisitor v) throws ParseException;
}

interface JJTreeVisitor {
   void visit(Node node) throws ParseException;
}

/** A script statement: an expression (type 4) or an assignment (type 1). */
class ASTcfscriptStatement extends StatementNode {
   static final int ASSIGNMENT = 1, EXPRESSION = 4;
   private final int type;

   ASTcfscriptStatement(int type, Node... parts) {
      super(Kinds.STATEMENT);
      this.type = type;
      for (Node n : parts) {
         jjtAddChild(n);
      }
   }

   int getStatementType() {
      return type;
   }

   public void accept(JJTreeVisitor v) throws ParseException {
      v.visit(this);
   }
}

/** Calls of Java methods from compiled code. */
class ASTruntimeCall {
   /** The public method of that name (any case) taking argc arguments. */
   static java.lang.reflect.Method findMethod(Class c, String name, int argc) {
      for (java.lang.reflect.Method m : c.getMethods()) {
         if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == argc) {
            return m;
         }
      }
      throw new ParseException("The method " + name + " taking " + argc + " arguments was not found in " + c.getName() + ".");
   }
}
