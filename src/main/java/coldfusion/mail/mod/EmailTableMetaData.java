/*
 * Builds column metadata for a query result made of email fields. Each requested field name
 * becomes a column whose SQL type is picked from its name, and a null field list yields a single
 * "body" column. All column_case entries are set to false.
 */
package coldfusion.mail.mod;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;
import java.util.Vector;

class EmailTableMetaData extends QueryTableMetaData
{
    protected String[] fields;
    
    /**
     * Leaves fields and every column array unset.
     */
    protected EmailTableMetaData() {
    }
    
    protected EmailTableMetaData(final String[] fs) {
        this.fields = fs;
        final Vector list = new Vector();
        // The null check in the loop condition lets a null array fall through to the single "body"
        // column below.
        for (int i = 0; this.fields != null && i < this.fields.length; ++i) {
            list.addElement(this.fields[i]);
        }
        if (fs == null) {
            list.addElement("body");
        }
        this.column_count = list.size();
        this.column_label = new String[this.column_count];
        list.copyInto(this.column_label);
        this.column_case = new boolean[this.column_count];
        this.column_type = new int[this.column_count];
        this.column_type_names = new String[this.column_count];
        for (int j = 0; j < this.column_count; ++j) {
            this.column_case[j] = false;
            // Names are matched ignoring case, so "Size" and "messageNumber" become BIGINT,
            // "sentDate" and "rxddate" become DATE, and any other name, such as "subject", becomes
            // VARCHAR.
            if ("size".equalsIgnoreCase(this.column_label[j]) || "messagenumber".equalsIgnoreCase(this.column_label[j])) {
                this.column_type[j] = Types.BIGINT;
                this.column_type_names[j] = "BIGINT";
            }
            else if ("sentdate".equalsIgnoreCase(this.column_label[j]) || "rxddate".equalsIgnoreCase(this.column_label[j])) {
                this.column_type[j] = Types.DATE;
                this.column_type_names[j] = "DATE";
            }
            else {
                this.column_type[j] = Types.VARCHAR;
                this.column_type_names[j] = "VARCHAR";
            }
        }
    }
}
