/*
 * Opens one MySQL connection from host, user, password and database name, and runs SQL strings on
 * it as read-only, scrollable queries.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlCon {
  private final Connection conexion;

  public SqlCon(String host, String usuario, String clave, String base) throws SQLException {
    conexion = DriverManager.getConnection("jdbc:mysql://" + host + "/" + base, usuario, clave);
  }

  // Scroll-insensitive so that callers may use first()
  public ResultSet execQuery(String sql) throws SQLException {
    return conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
  }
}
