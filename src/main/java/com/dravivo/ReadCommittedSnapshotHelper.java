/*
 * Reads and switches SQL Server's READ_COMMITTED_SNAPSHOT setting. The read queries sys.databases
 * for the connection's current catalog. The switch is returned as a command for the caller to run.
 */
package com.dravivo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReadCommittedSnapshotHelper {

  private static String READ_COMMITTED_SNAPSHOT_QUERY =
      "SELECT sd.is_read_committed_snapshot_on " +
          "FROM sys.databases AS sd " +
          "WHERE name = ?";

  public static boolean isReadCommittedSnapshotOn( Connection connection ) throws SQLException {
    PreparedStatement statement = connection.prepareStatement( READ_COMMITTED_SNAPSHOT_QUERY );
    try {
      boolean result = false;
      statement.setString( 1, connection.getCatalog() );
      ResultSet resultSet = statement.executeQuery();
      try {
        // If the catalog has no row, the result stays false.
        if ( resultSet.next() ) {
          result = resultSet.getBoolean( 1 );
        }
      } finally {
        resultSet.close();
      }
      return result;
    } finally {
      statement.close();
    }
  }

  public static SqlCommand alterReadCommittedSnapshot( String catalog, boolean isOn ) {
    String state = isOn ? "ON" : "OFF";
    SqlCommand command = new SqlCommand( "ALTER DATABASE [" + catalog + "] SET READ_COMMITTED_SNAPSHOT " + state );
    // Switching this option needs the database free of other activity. The command is therefore
    // marked to use a new connection, run separately and run exclusively.
    command.setUsesNewConnection( true );
    command.setRunSeparately( true );
    command.setExclusive( true );

    command.setTimeout( 10000 );

    return command;
  }
}
