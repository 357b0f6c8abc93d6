package lorrivo.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.config.AppConfig;
import common.db.DB;
import common.db.DBConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

public class AgreementTableTest {
    DB db;

    @Before
    public void setUp() throws Exception {
        AppConfig cfg = AppConfig.getInstance();
        cfg.setSection("AgreementTable");
        DBConfig dbc = new DBConfig();
        dbc.setConnectionFromDrupalUrl(cfg.getSString("db"));
        db = new DB(dbc);
        for (String statement : new String(Files.readAllBytes(Paths.get("schema.sql"))).split(";"))
            if (!statement.isBlank())
                db.executeUpdate(statement);
        db.executeUpdate("DELETE FROM truth1");
        db.executeUpdate("DELETE FROM truth2");
    }

    List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = db.getConnection().createStatement()) {
            ResultSet res = st.executeQuery(query);
            int columns = res.getMetaData().getColumnCount();
            while (res.next()) {
                String row = res.getString(1);
                for (int i = 2; i <= columns; i++)
                    row += " " + res.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void mainBuildsIndexedCorrelationTable() throws Exception {
        db.executeUpdate("INSERT INTO truth1 VALUES (30, 1), (10, 2), (10, 3), (10, 3), (20, 5)");
        db.executeUpdate("INSERT INTO truth2 VALUES (10, 2), (20, 6), (40, 7), (30, 1), (5, 9)");

        AgreementTable.main(new String[0]);

        assertEquals(Arrays.asList(
                "1 3 5 9", "2 1 10 2", "2 2 10 3", "3 2 20 5", "3 3 20 6", "4 1 30 1", "5 3 40 7"),
                rows("SELECT rank, status, page_id, links_to FROM corr_AB ORDER BY page_id, links_to"));
        assertEquals(Arrays.asList("ndx1 rank", "ndx2 status", "ndx3 page_id", "ndx4 links_to"),
                rows("SELECT index_name, column_name FROM information_schema.statistics"
                        + " WHERE table_schema = DATABASE() AND table_name = 'corr_AB' ORDER BY index_name"));
    }

    @Test
    public void missingTruthTableIsLoggedAndLeavesNoTable() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(AgreementTable.class.getName()).addHandler(handler);

        AgreementTable at = new AgreementTable();
        at.setDb(db);
        at.setTruthTable1("no_such_truth");
        at.setTruthTable2("truth2");
        at.setLabel1("X");
        at.setLabel2("Y");
        at.compute();

        Logger.getLogger(AgreementTable.class.getName()).removeHandler(handler);
        assertEquals(1, logged.size());
        assertEquals(Level.SEVERE, logged.get(0).getLevel());
        assertTrue(logged.get(0).getThrown().getMessage().contains("no_such_truth"));
        assertFalse(db.getConnection().getMetaData().getTables(null, null, "corr_XY", null).next());
    }
}
