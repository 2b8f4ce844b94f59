/*
 * Keeps its single instance in MODULE$, which the private constructor sets during class
 * initialization. It checks for and creates a T-SQL procedure that increments the current value of
 * a named row in the sequence table. procedureExists queries JDBC metadata in the connection's
 * catalog under schema dbo.
 */
package com.dravivo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;

public final class NextSequenceProcedure {
  public static NextSequenceProcedure MODULE$;

  static {
    new NextSequenceProcedure();
  }

  public boolean procedureExists(java.sql.Connection conn) throws java.sql.SQLException {
    ResultSet rs = conn.getMetaData().getProcedures(conn.getCatalog(), "dbo", "usp_nextsequencevalue");
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }

  public SqlCommand createProcedureCommand(SystemSchema snames) {
    // The current-value column is passed twice because it appears on both sides of the increment;
    // the placeholder order is table, value, value, name.
    return new SqlCommand(new StringOps(Predef$.MODULE$.augmentString("CREATE PROCEDURE [dbo].[usp_nextsequencevalue]\n@SeqName nvarchar(128)\nAS\nBEGIN\nDECLARE @NewSeqVal bigint\nSET NOCOUNT ON\nUPDATE [%s]\nSET @NewSeqVal = [%s] = [%s] + 1\nWHERE [%s] = @SeqName\nRETURN @NewSeqVal\nEND")).format((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{snames.sequenceTableName(), snames.sequenceCurrentValueColumnName(), snames.sequenceCurrentValueColumnName(), snames.sequenceNameColumnName()})));
  }

  private NextSequenceProcedure() {
    MODULE$ = this;
  }
}
