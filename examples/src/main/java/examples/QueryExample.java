package examples;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.SequeLinkCommandValidator;
import coldfusion.sql.SequeLinkCommandValidator.InvalidSequeLinkValueException;
import coldfusion.sql.imq.QueryOfQueries;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.util.List;

import static coldfusion.sql.imq.QueryOfQueries.*;

/**
 * A query of queries over a CSV file (header line, then rows; an empty field is NULL):
 * <pre>
 * SELECT *, col || ' / ' || col2 AS joined FROM csv
 * WHERE (col LIKE pattern ESCAPE escape OR col2 LIKE pattern ESCAPE escape) AND NOT col LIKE exclude
 * </pre>
 * Usage: QueryExample file.csv col pattern escape exclude col2
 * <p>
 * QueryExample sequelink folder value...: each value checked, quoted for a SequeLink command and
 * given its input file in the folder, or refused.
 */
public class QueryExample {
   public static void main(String[] args) throws Exception {
      if (args[0].equals("sequelink")) {
         // The values start at the third argument, after "sequelink" and the folder.
         for (String v : List.of(args).subList(2, args.length)) {
            try {
               // Either call can refuse. A refused quote skips the path lookup for that value.
               System.out.println(SequeLinkCommandValidator.quoteForSequeLink(v, "value") + " -> "
                     + SequeLinkCommandValidator.resolveInputFilePath(args[1], v, "dsn"));
            } catch (InvalidSequeLinkValueException e) {
               System.out.println("refused: " + e.reason);
            }
         }
         return;
      }
      List<String> lines = Files.readAllLines(Path.of(args[0]));
      // Header and rows are split at every comma. No field quoting is recognised.
      String[] columns = lines.get(0).split(",");
      QueryTable csv = new QueryTable(columns);
      for (String line : lines.subList(1, lines.size())) {
         // Limit -1 keeps trailing empty fields, so "a,," gives three fields, the last two NULL,
         // and the row keeps the header's width.
         String[] row = line.split(",", -1);
         for (int i = 0; i < row.length; i++)
            row[i] = row[i].isEmpty() ? null : row[i];
         csv.addRow(row);
      }
      // Only the first character is used, and an empty escape argument throws.
      char escape = args[3].charAt(0);
      // The pattern is tried on both columns. The exclusion applies to col only.
      Object where = and(
            or(like(column(args[1]), string(args[2]), false, escape),
               like(column(args[5]), string(args[2]), false, escape)),
            not(like(column(args[1]), string(args[4]), false, escape)));
      // One extra slot holds the joined column. The other aliases stay null, so those columns keep
      // their names.
      Object[] select = new Object[columns.length + 1];
      String[] aliases = new String[select.length];
      for (int i = 0; i < columns.length; i++)
         select[i] = column("csv." + columns[i]);
      select[columns.length] = concat(concat(column(args[1]), string(" / ")), column(args[5]));
      aliases[columns.length] = "joined";

      QueryTable result = new QueryOfQueries().addTable("csv", csv).select(select, aliases, where);
      // The printed text leaves out the second ESCAPE, but the query uses it.
      System.out.println("Rows where (" + args[1] + " LIKE '" + args[2] + "' ESCAPE '" + escape + "' OR "
            + args[5] + " LIKE '" + args[2] + "') AND NOT " + args[1] + " LIKE '" + args[4] + "':");
      for (int r = 0; r < result.getRowCount(); r++)
         System.out.println("  " + String.join(" | ", toStrings(result.getRow(r))));
      printMeta("csv", new QueryTableMetaData(csv));
      printMeta("result", result.getMetaData());
   }

   private static String[] toStrings(Object[] row) {
      String[] s = new String[row.length];
      for (int i = 0; i < row.length; i++)
         s[i] = String.valueOf(row[i]);
      return s;
   }

   private static void printMeta(String name, ResultSetMetaData meta) throws Exception {
      System.out.print("Columns of " + name + ":");
      for (int i = 1; i <= meta.getColumnCount(); i++)
         System.out.print(" " + meta.getColumnName(i) + " " + meta.getColumnTypeName(i) + " (" + meta.getColumnType(i) + ")");
      System.out.println();
   }
}
