package common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection to MariaDB; every statement runs on it, so session variables carry over.
 */
public class DB {
    Connection connection;

    public DB(DBConfig config) throws ClassNotFoundException, SQLException {
        Class.forName("org.mariadb.jdbc.Driver");
        connection = DriverManager.getConnection(config.getJdbcUrl(), config.user, config.password);
    }

    public Connection getConnection() {
        return connection;
    }

    public int executeUpdate(String query) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return st.executeUpdate(query);
        }
    }
}
