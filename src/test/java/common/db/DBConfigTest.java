package common.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DBConfigTest {

    @Test
    public void readsDrupalUrl() {
        DBConfig dbc = new DBConfig();
        dbc.setConnectionFromDrupalUrl("mysql://eval:s3cret@db.local:3307/wiki");
        assertEquals("jdbc:mariadb://db.local:3307/wiki", dbc.getJdbcUrl());
        assertEquals("eval", dbc.user);
        assertEquals("s3cret", dbc.password);

        dbc.setConnectionFromDrupalUrl("mysql://root:@localhost/test");
        assertEquals("jdbc:mariadb://localhost:3306/test", dbc.getJdbcUrl());
        assertEquals("root", dbc.user);
        assertEquals("", dbc.password);
    }
}
