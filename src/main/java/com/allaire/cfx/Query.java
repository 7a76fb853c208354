package com.allaire.cfx;

/**
 * A query handed to or returned by a CFX tag.
 */
public interface Query {
   /** The column names, in order. */
   String[] getColumns();
}
