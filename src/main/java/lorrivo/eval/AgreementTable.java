/*
 * Compares two sets of judged page/link pairs stored in database tables, optionally translating
 * ids between them through concept mapping tables. main reads table names and labels from the
 * AgreementTable config section, fills an instance through its setters and calls compute, which
 * drops and rebuilds a correlation table from a FreeMarker SQL template. computeOld instead builds
 * SQL with buildQuery and inline strings, runs it on db's connection, fills a 3x3 grid and hands
 * it to printTable. The queries read the fields directly, so every setter must run before compute
 * or computeOld, and both log SQL errors instead of throwing them.
 */
package lorrivo.eval;

import common.config.AppConfig;
import common.db.DB;
import common.db.DBConfig;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgreementTable {
    /**
     * Used through getConnection() in computeOld and executeUpdate in prepareCorrelationTable, so
     * it must be set before either runs.
     */
    DB db;
    boolean doesntExist;
    
    // Results:
    int cntYY;
    int cntYN;
    int cntYD;
    int cntNY;
    int cntNN;
    int cntND;
    int cntDY;
    int cntDN;
    int cntDD;
    
    /**
     * Names of the two evaluation tables, read for their page_id and links_to columns; they are
     * spliced unquoted into the SQL text.
     */
    String truthTable1;
    String truthTable2;
    
     /* tabele rezultatele evaluationului */
    String pageTable1;
    /**
     * Names of page tables read for page_id, page_is_redirect and page_namespace; counts keep only
     * rows with namespace 0 that are not redirects.
     */
    String pageTable2;
    
    /* tabela mapping-ului(concept \ page -> concpet page)*/
    String conceptMappingTablePage = "";
    /**
     * An empty name means no mapping: buildQuery and computeOld test length() and then skip the
     * join or zero the affected cells, so null here would throw a NullPointerException instead.
     */
    String conceptMappingTableLinksTo = "";
    
    /**
     * Shown in printTable's headers and concatenated into the correlation table name built by
     * compute.
     */
    String label1 = "";
    String label2 = "";

    public void setDb(DB db) {
        this.db = db;
    }
    
    public void setTruthTable1(String truthTable1) {
        this.truthTable1 = truthTable1;
    }

    public void setTruthTable2(String truthTable2) {
        this.truthTable2 = truthTable2;
    }

    public void setPageTable1(String pageTable1) {
        this.pageTable1 = pageTable1;
    }

    public void setPageTable2(String pageTable2) {
        this.pageTable2 = pageTable2;
    }

    public void setConceptMappingTablePage(String conceptMappingTable) {
        this.conceptMappingTablePage = conceptMappingTable;
    }

    public void setConceptMappingTableLinksTo(String conceptMappingTable) {
        this.conceptMappingTableLinksTo = conceptMappingTable;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }
    
    /**
     * Generate query that will compute the size of the intersection from two human evaluations
     * @param tt1 truth table 1
     * @param tt2 truth table 2
     * @param cmPage concept mapping for pages
     * @param cmLinksTo concept mapping for link targets
     * @param pageJoin whether the mappings are joined on page_id instead of concept_id
     * @return the counting query, grouped by result type
     */
    
    String buildQuery(String tt1, String tt2, String cmPage, String cmLinksTo, boolean pageJoin) {
        // Each inner row gets a result code: 1 when the pair is found in tt2, otherwise 2 or 3;
        // the outer query sums counts per code, and computeOld uses code minus one as a grid
        // index.
        String queryTruth2 = "SELECT result AS type, SUM(cnt) AS cnt FROM (SELECT t1.page_id, COUNT(distinct t1.page_id) AS cnt, ((t2.page_id IS NOT NULL)";

        // With a links_to mapping, an unmatched pair whose link maps gives 0 + 0 + 2 = 2 and one
        // whose link does not map gives 0 + 3 + 0 = 3; without a mapping unmatched pairs are
        // always 2.
        if (cmLinksTo.length() > 0)
            queryTruth2 = queryTruth2 + " + 3*(t2.page_id IS NULL AND cm.page_id IS NULL) + 2*(t2.page_id IS NULL AND cm.page_id IS NOT NULL))";
        else
            queryTruth2 = queryTruth2 + " + 2 * (t2.page_id IS NULL))";
        queryTruth2 = queryTruth2 + " AS RESULT FROM " + tt1 + " t1 ";

        if (cmLinksTo.length() > 0) {
            // The joined table is the conceptMappingTableLinksTo field; the cmLinksTo argument
            // only decides whether the join is added.
            queryTruth2 = queryTruth2 + "LEFT JOIN " + conceptMappingTableLinksTo + " cm  " + "ON ";
            // pageJoin picks the direction of translation: false looks t1's id up as concept_id
            // and compares the page_id to tt2, true does the reverse, which lets the same builder
            // be called with the two truth tables swapped.
            if (pageJoin)
                queryTruth2 += "cm.page_id";
            else
                queryTruth2 += "cm.concept_id";
            queryTruth2 += " = t1.links_to ";
        }

        if (cmPage.length() > 0) {
            queryTruth2 = queryTruth2 + "LEFT JOIN " + cmPage + " cm2 " + "ON ";
            if (pageJoin) {
                queryTruth2 += "cm2.page_id";
            } else {
                queryTruth2 += "cm2.concept_id";
            }
            queryTruth2 += " = t1.page_id ";
        }

        queryTruth2 = queryTruth2 + "LEFT JOIN " + tt2 + " t2 " + "ON ";
        
        // When a page mapping exists, t2 is matched on the translated id from cm2 rather than on
        // t1.page_id itself, using the opposite column to the one joined on above.
        if (cmPage.length() > 0)
            if (pageJoin)
                queryTruth2 += "cm2.concept_id ";
            else
                queryTruth2 += "cm2.page_id ";
        else
            queryTruth2 += "t1.page_id";
        
        queryTruth2 += "= t2.page_id AND ";
        
        if (cmLinksTo.length() > 0)
            if (pageJoin)
                queryTruth2 += "cm.concept_id ";
            else
                queryTruth2 += "cm.page_id ";
        else
            queryTruth2 += "t1.links_to";
        
        // Grouping on both pairs makes each distinct t1 (page, link) combination contribute a
        // count of 1 for a non-null page_id, so the sums count pairs, not joined rows.
        queryTruth2 += "= t2.links_to " + 
                "GROUP BY t1.page_id, t1.links_to, t2.page_id, t2.links_to) x GROUP BY result";
        
        return queryTruth2;
    }
    
    /**
     * Old way to compute the exact size of agreement 
     */
    void computeOld() {
        
        String queryYY, queryYD, queryNY, queryNN, queryND, queryDY, queryDN, queryDD;
        
        try {
            // The second query swaps the truth tables and flips pageJoin, so ids are translated
            // the other way through the same mappings.
            queryYY = buildQuery(truthTable1, truthTable2, conceptMappingTablePage, conceptMappingTableLinksTo, false);
            queryNY = buildQuery(truthTable2, truthTable1, conceptMappingTablePage, conceptMappingTableLinksTo, true);
        
            /* Putem calcula si prin diferenta */

            String queryCollectionSize
                    = "SELECT SUM(page_cnt) AS result FROM (SELECT count(page_id) AS page_cnt FROM " + pageTable1 + " p "
                    + " WHERE  p.page_is_redirect = 0 AND p.page_namespace = 0"
                    + " UNION "
                    + "SELECT count(page_id) AS page_cnt "
                    + "FROM " + pageTable2 + " p "
                    + " WHERE  p.page_is_redirect = 0 AND p.page_namespace = 0"
                    + " UNION "
                    + "SELECT count(cm.page_id)*(-1) AS page_cnt "
                    + "FROM " + pageTable2 + " p     "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.page_id = p.page_id "
                    + "WHERE cm.page_id IS NOT NULL"
                    + ") t";

            String queryTruthSize
                    = "SELECT SUM(page_cnt) AS result FROM (SELECT count(page_id) AS page_cnt FROM " + truthTable1
                    + " UNION "
                    + "SELECT count(page_id) AS page_cnt "
                    + "FROM " + truthTable2
                    + " UNION "
                    + "SELECT count(cm.page_id)*(-1) AS page_cnt "
                    + "FROM " + truthTable2 + " p     "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.page_id = p.page_id "
                    + "WHERE cm.page_id IS NOT NULL"
                    + ") t";
            String queryTotalExpected = "SELECT ((" + queryCollectionSize + ") - (" + queryTruthSize + ")) AS result";
            
            // The UNION removes duplicates, and negating pageTable1 ids keeps them from merging
            // with pageTable2 ids when ids are positive; the row count is then multiplied by the
            // number of distinct pages in truthTable1.
            queryNN
                    = "SELECT COUNT(*)*(SELECT COUNT(DISTINCT page_id) FROM " + truthTable1
                    + ") AS result FROM (SELECT pes.page_id FROM      " + pageTable2 + " pes ";
            // Without a page mapping the WHERE is dropped and every pageTable2 row takes part.
            if (conceptMappingTablePage.length() > 0)
                queryNN += "LEFT JOIN     " + conceptMappingTablePage + " cm ON cm.page_id = pes.page_id "
                    + "WHERE       " + "cm.page_id IS NULL ";
                
            queryNN += "UNION\tSELECT page_id*-1 FROM     " + pageTable1 + " pen\t"
                    + "WHERE pen.page_namespace = 0 AND pen.page_is_redirect = 0"
                    + ") t";

            queryYD = "SELECT count(*) AS result FROM " + pageTable1 + " p     "
                    + "LEFT JOIN " + truthTable1 + " t ON t.page_id = p.page_id "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.concept_id = p.page_id "
                    + "WHERE cm.page_id IS NULL AND t.page_id IS NULL AND p.page_is_redirect = 0 AND p.page_namespace = 0";

            // Pages of pageTable1 that no mapping row reaches through concept_id, times the
            // distinct pages judged in truthTable1.
            queryND
                    = "SELECT count(*)*(SELECT COUNT(DISTINCT page_id) FROM " + truthTable1 + ") AS result "
                    + "FROM " + pageTable1 + " p     "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.concept_id = p.page_id "
                    + "WHERE cm.page_id IS NULL AND p.page_is_redirect = 0 AND p.page_namespace = 0";

            // Without both mappings these cells are forced to zero rather than queried.
            if (conceptMappingTablePage.length() <= 0 || conceptMappingTableLinksTo.length() <= 0) {
                queryYD = queryND = "SELECT 0 AS result";
            }

            queryDY = "SELECT count(*) AS result FROM " + pageTable2 + " p     "
                    + "LEFT JOIN " + truthTable2 + " t ON t.page_id = p.page_id "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.page_id = p.page_id "
                    + "WHERE cm.page_id IS NULL AND t.page_id IS NULL AND p.page_is_redirect = 0 AND p.page_namespace = 0";

            // Mirror of ND for the second side: unmapped pageTable2 pages by page_id, times
            // distinct pages in truthTable2.
            queryDN
                    = "SELECT count(*)*(SELECT COUNT(DISTINCT page_id) FROM " + truthTable2 + ") AS result "
                    + "FROM " + pageTable2 + " p     "
                    + "LEFT JOIN " + conceptMappingTablePage + " cm ON cm.page_id = p.page_id "
                    + "WHERE cm.page_id IS NULL AND p.page_is_redirect = 0 AND p.page_namespace = 0";

            if (conceptMappingTablePage.length() <= 0 || conceptMappingTableLinksTo.length() <= 0) {
                queryDY = queryDN = "SELECT 0 AS result";
            }

            queryDD = "SELECT 0 AS result";
            
            // Rows and columns are indexed Y, N, NE in the order printTable labels them; unset
            // cells stay 0.
            int[][] table = new int[3][3];
            
            
            PreparedStatement ps = db.getConnection().prepareStatement(queryYY);
            int i = 0;
            ResultSet res = ps.executeQuery();
            while(res.next()) {
                int cnt = res.getInt("cnt");
                int type = res.getInt("type");
                // Result code 1 goes to row 0, code 2 to row 1, code 3 to row 2, all in column 0.
                table[type - 1][0] = cnt;
            }
            ps = db.getConnection().prepareStatement(queryNY);
            i = 0;
            res = ps.executeQuery();
            while(res.next()) {
                int cnt = res.getInt("cnt");
                int type = res.getInt("type");
                // This fills row 0 and overwrites table[0][0] already written by queryYY.
                table[0][type - 1] = cnt;
            }
            
            String queries[] = {queryNN, queryND, queryDN, queryDD};
            // Flat cell indices; cell p goes to table[p % 3][p / 3]
            Integer[] positions = {4, 5, 7, 8};
            // i indexes positions in step with queries; it is reused after the two loops above.
            i = 0;
            for (String query : queries) {
                // A failing query is logged with its index and text, leaves its cell at 0 and does
                // not stop the rest.
                try {      
                    ps = db.getConnection().prepareStatement(query);
                    res = ps.executeQuery();
                    // Only the first result row is read; each of these queries returns a single
                    // value.
                    if (res.next()) {
                        int cnt = res.getInt("result");
                        int pos = positions[i];
                        // For example pos 5 gives table[2][1] and pos 7 gives table[1][2], so NN,
                        // ND, DN and DD land at [1][1], [2][1], [1][2] and [2][2].
                        table[pos % 3][pos / 3] = cnt;
                    }
                } catch(SQLException ex) {
                    System.err.println("ERR: " + i);
                    System.err.println(query);
                    Logger.getLogger(AgreementTable.class.getName()).log(Level.SEVERE, null, ex);
                }
                i++;
            }
            
            // Postprocessing: Disagreement are possible when errors appear keeping the 
            // difference from the totals on every row/col
            
            table[1][1] -= table[0][0] + table[0][1] + table[1][0];
            // ND at [2][1] loses the count in [2][0]; for example 40 minus 6 leaves 34.
            table[2][1] -= table[2][0];
            // DN at [1][2] likewise loses [0][2]; results can go negative if a subtracted cell
            // exceeds its total.
            table[1][2] -= table[0][2];
            
            printTable(table);
        } catch (SQLException ex) {
            Logger.getLogger(AgreementTable.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prints a tab-separated grid to standard output; labels has three entries, so a table with
     * more than three rows would throw ArrayIndexOutOfBoundsException.
     */
    void printTable(int[][] table) {
        String labels[] = { "Y", "N", "NE"};
        
        // Column headers pair each of Y, N and NE with label1.
        System.out.printf("\t%s(%s)\t%s(%s)\t%s(%s)\n", labels[0], label1, labels[1], label1, labels[2], label1);
             
        int rowCntr = 0;
        for (int[] row : table) {
            // Each row is headed by the label for its index paired with label2.
            System.out.printf("%s(%s):\t", labels[rowCntr], label2);
            for(int cell : row) 
                System.out.printf("%d\t", cell);
            System.out.printf("\n");
            ++rowCntr;
        }
    }
    
    /**
     * Build a correlation table between truthTable1 and truthTable2 into the tableName table
     * @param tableName destination table
     * @param temporary whether the table is created as temporary
     * @throws IOException
     * @throws SQLException 
     */
    void prepareCorrelationTable(String tableName, boolean temporary) throws IOException, SQLException {
        // The drop happens before the template loads, so a missing template leaves the old table
        // gone and nothing built.
        db.executeUpdate("DROP TABLE IF EXISTS " + tableName);

        Configuration cfg = new Configuration();
        // The path is relative to the working directory, so the program must run from the folder
        // holding templates/.
        cfg.setDirectoryForTemplateLoading(new File("templates/"));
        Template templ = cfg.getTemplate("create_corr.sql");

        // The template model: destination name, both truth tables and whether to create the table
        // as temporary.
        Map out = new HashMap();
        out.put("dest_table", tableName);
        out.put("truth_table1", truthTable1);
        out.put("truth_table2", truthTable2);
        out.put("temporary", temporary);

        try {
            StringWriter strOut = new StringWriter();
            templ.process(out, strOut);
            String query = strOut.getBuffer().toString();

            // Resets the MySQL session variables @rownum and @prev right before the rendered
            // statement, so values from an earlier statement in the session do not carry in.
            db.executeUpdate("SET @rownum := 0, @prev = NULL");

            db.executeUpdate(query);
            // The created table must have rank, status, page_id and links_to columns, or these
            // statements throw SQLException out of the method.
            db.executeUpdate("ALTER TABLE " + tableName + " ADD INDEX ndx1 (rank ASC)");
            db.executeUpdate("ALTER TABLE " + tableName + " ADD INDEX ndx2 (status ASC)");
            db.executeUpdate("ALTER TABLE " + tableName + " ADD INDEX ndx3 (page_id ASC)");
            db.executeUpdate("ALTER TABLE " + tableName + " ADD INDEX ndx4 (links_to ASC)");
             
        } catch (TemplateException ex) {
            // A template error is logged and swallowed, leaving the destination table dropped and
            // no indexes added.
            Logger.getLogger(AgreementTable.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only rebuilds the correlation table; it does not fill or print the grid.
     */
    public void compute() {
        try {
            // With labels a and b the table is corr_ab, created as a permanent table.
            prepareCorrelationTable("corr_" + label1 + label2, false);
        } catch (IOException ex) {
            Logger.getLogger(AgreementTable.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(AgreementTable.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static void main(String []argv) throws SQLException, ClassNotFoundException {
        AppConfig cfg = AppConfig.getInstance();
       
        cfg.setSection("AgreementTable");

        DBConfig dbc = new DBConfig();
        // The db key holds a connection URL that DBConfig parses into its settings.
        dbc.setConnectionFromDrupalUrl(cfg.getSString("db"));

        DB db = new DB(dbc);
        AgreementTable at = new AgreementTable();
        at.setDb(db);
        at.setPageTable1(cfg.getSString("pageTable1"));
        at.setPageTable2(cfg.getSString("pageTable2"));
        at.setConceptMappingTablePage(cfg.getSString("conceptMappingTablePage"));
        at.setConceptMappingTableLinksTo(cfg.getSString("conceptMappingTableLinksTo"));
        at.setTruthTable1(cfg.getSString("truthTable1"));
        at.setTruthTable2(cfg.getSString("truthTable2"));
        at.setLabel1(cfg.getSString("label1"));
        at.setLabel2(cfg.getSString("label2"));
        
        
        // Runs only after all setters so every table name and label is in place when the SQL is
        // built.
        at.compute();
    }
}
