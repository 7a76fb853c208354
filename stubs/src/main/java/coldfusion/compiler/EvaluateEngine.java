// Stand-in for the CFML compiler's expression parser (behind Evaluate): it parses one CFML
// expression, or an assignment, into the compiler's syntax tree. Operators by id: 200 OR, 201 AND,
// 202 NOT, 203 XOR, 204 EQV, 205 IMP, 206 EQ, 207 NEQ, 209 GT, 210 LT, 211 ++, 212 --, 213 GTE,
// 214 LTE, 215 CONTAINS, 216 DOES NOT CONTAIN, 217 +, 218 -, 219 *, 220 /, 221 \, 222 MOD,
// 223 ^, 224 &, 225 unary minus, 237 unary plus.
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EvaluateEngine {
   private static final Map<String, Integer> BINARY = Map.ofEntries(Map.entry("IMP", 205), Map.entry("EQV", 204), Map.entry("XOR", 203),
      Map.entry("OR", 200), Map.entry("||", 200), Map.entry("AND", 201), Map.entry("&&", 201), Map.entry("EQ", 206), Map.entry("IS", 206),
      Map.entry("==", 206), Map.entry("EQUAL", 206), Map.entry("NEQ", 207), Map.entry("!=", 207), Map.entry("<>", 207), Map.entry("GT", 209),
      Map.entry(">", 209), Map.entry("LT", 210), Map.entry("<", 210), Map.entry("GTE", 213), Map.entry("GE", 213), Map.entry(">=", 213),
      Map.entry("LTE", 214), Map.entry("LE", 214), Map.entry("<=", 214), Map.entry("CONTAINS", 215), Map.entry("&", 224), Map.entry("+", 217),
      Map.entry("-", 218), Map.entry("MOD", 222), Map.entry("%", 222), Map.entry("\\", 221), Map.entry("*", 219), Map.entry("/", 220),
      Map.entry("^", 223));
   /** Binding of each operator id; NOT (202) binds between AND and the comparisons. */
   private static final Map<Integer, Integer> LEVEL = Map.ofEntries(Map.entry(205, 1), Map.entry(204, 2), Map.entry(203, 3), Map.entry(200, 4),
      Map.entry(201, 5), Map.entry(206, 7), Map.entry(207, 7), Map.entry(209, 7), Map.entry(210, 7), Map.entry(213, 7), Map.entry(214, 7),
      Map.entry(215, 7), Map.entry(216, 7), Map.entry(224, 8), Map.entry(217, 9), Map.entry(218, 9), Map.entry(222, 10), Map.entry(221, 11),
      Map.entry(219, 12), Map.entry(220, 12), Map.entry(223, 13));

   private final List<Token> tokens = new ArrayList<>();
   private int pos;

   private EvaluateEngine(String expr) {
      cfml40TokenManager tm = new cfml40TokenManager(new StringCharStream(expr), 0);
      for (Token t = tm.getNextToken();; t = tm.getNextToken()) {
         tokens.add(t);
         if (t.kind == cfml40TokenManager.EOF) {
            break;
         }
      }
   }

   public static ASTcfscriptStatement parse(String expr, Object context) throws ParseException {
      EvaluateEngine parser = new EvaluateEngine(expr);
      Node parsed = parser.expression(0);
      ASTcfscriptStatement statement;
      if (parser.is("=")) {
         Token eq = parser.tokens.get(parser.pos++);
         if (!(parsed instanceof ASTsimpleVariableReference || parsed instanceof ASTstructureReference || parsed instanceof ASTarrayReference)) {
            throw new ParseException(eq);
         }
         statement = new ASTcfscriptStatement(ASTcfscriptStatement.ASSIGNMENT, parsed, parser.expression(0));
      } else {
         statement = new ASTcfscriptStatement(ASTcfscriptStatement.EXPRESSION, parsed);
      }
      if (parser.peek().kind != cfml40TokenManager.EOF) {
         throw new ParseException(parser.peek());
      }
      return statement;
   }

   private Token peek() {
      return tokens.get(pos);
   }

   private boolean is(String image) {
      Token t = peek();
      return t.kind != cfml40TokenManager.STRING && t.image.equalsIgnoreCase(image);
   }

   private Token expect(String image) {
      if (!is(image)) {
         throw new ParseException(peek());
      }
      return tokens.get(pos++);
   }

   /** Operators binding tighter than minLevel, by precedence climbing. */
   private Node expression(int minLevel) {
      Node left = unary(minLevel);
      while (true) {
         Token t = peek();
         Integer op = t.kind == cfml40TokenManager.STRING ? null : BINARY.get(t.image.toUpperCase());
         int skip = 1;
         if (is("IS") && tokens.get(pos + 1).image.equalsIgnoreCase("NOT")) {
            op = 207;
            skip = 2;
         } else if (is("DOES") && tokens.get(pos + 1).image.equalsIgnoreCase("NOT") && tokens.get(pos + 2).image.equalsIgnoreCase("CONTAIN")) {
            op = 216;
            skip = 3;
         }
         if (op == null || LEVEL.get(op) <= minLevel) {
            return left;
         }
         pos += skip;
         int level = LEVEL.get(op);
         left = new ASToperator(op, t, left, expression(op == 223 ? level - 1 : level));
      }
   }

   private Node unary(int minLevel) {
      Token t = peek();
      if (is("NOT") || is("!")) {
         pos++;
         return new ASToperator(202, t, expression(5));
      }
      if (is("-") || is("+")) {
         pos++;
         return new ASToperator(is("-", t) ? 225 : 237, t, unary(13));
      }
      if (is("++") || is("--")) {
         pos++;
         return new ASToperator(is("++", t) ? 211 : 212, t, postfix());
      }
      Node n = postfix();
      if (is("++") || is("--")) {
         t = tokens.get(pos++);
         n = new ASToperator(is("++", t) ? 211 : 212, t, n);
      }
      return n;
   }

   private static boolean is(String image, Token t) {
      return t.image.equals(image);
   }

   private Node postfix() {
      Node n = primary();
      while (true) {
         if (peek().kind == cfml40TokenManager.DOT) {
            pos++;
            Token key = tokens.get(pos++);
            if (key.kind != cfml40TokenManager.NAME) {
               throw new ParseException(key);
            }
            n = new ASTstructureReference(n, key);
         } else if (is("[")) {
            pos++;
            n = new ASTarrayReference(n, expression(0));
            expect("]");
         } else if (is("(")) {
            pos++;
            ASTfunctionCall call = new ASTfunctionCall(n);
            while (!is(")")) {
               call.jjtAddChild(expression(0));
               if (!is(")")) {
                  expect(",");
               }
            }
            pos++;
            n = call;
         } else {
            return n;
         }
      }
   }

   private Node primary() {
      Token t = tokens.get(pos++);
      switch (t.kind) {
         case cfml40TokenManager.NUMBER:
            return new ASTliteral(t);
         case cfml40TokenManager.STRING:
            return string(t);
         case cfml40TokenManager.NAME:
            return t.image.equalsIgnoreCase("true") || t.image.equalsIgnoreCase("false") ? new ASTliteral(t) : new ASTsimpleVariableReference(t);
         default:
            if (t.image.equals("(")) {
               Node n = expression(0);
               expect(")");
               return n;
            }
            throw new ParseException(t);
      }
   }

   /** A string; each #expression# in it is parsed and kept among the literal's parts. */
   private static ASTliteral string(Token t) {
      ASTliteral lit = new ASTliteral(t);
      String body = t.image.substring(1, t.image.length() - 1).replace("##", "");
      int start = body.indexOf('#');
      while (start >= 0) {
         int end = body.indexOf('#', start + 1);
         if (end < 0) {
            throw new ParseException(t);
         }
         lit.tokens.add(parse(body.substring(start + 1, end), null).getAllChildren().get(0));
         start = body.indexOf('#', end + 1);
      }
      return lit;
   }
}
