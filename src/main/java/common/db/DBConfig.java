package common.db;

import java.net.URI;

/**
 * Connection settings for DB.
 */
public class DBConfig {
    String host;
    int port;
    String database;
    String user;
    String password;

    /**
     * Reads a Drupal-style database URL: mysql://user:password@host[:port]/database
     */
    public void setConnectionFromDrupalUrl(String url) {
        URI uri = URI.create(url);
        String[] userInfo = uri.getUserInfo().split(":", 2);
        user = userInfo[0];
        password = userInfo.length > 1 ? userInfo[1] : "";
        host = uri.getHost();
        port = uri.getPort() == -1 ? 3306 : uri.getPort();
        database = uri.getPath().substring(1);
    }

    String getJdbcUrl() {
        return "jdbc:mariadb://" + host + ":" + port + "/" + database;
    }
}
