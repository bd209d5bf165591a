/*
 * Runs the whole sync job in a background thread against a local MySQL-protocol server on port
 * 3307 and checks that inserts, updates and deletes made in the source schema reach the target
 * schema. connect, query and await are shared helpers, and the sink test reuses the first two. The
 * test first clears its own keys in both schemas. It then upserts a probe row until that row
 * appears in the target, and only after that makes the changes it checks, waiting on each batch
 * with await.
 */
package com.calvovan.flink.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The whole job through MySqlCdcSync.main against the MariaDB stand-in (stubs/mariadb.sh). */
class MySqlCdcSyncTest {

  /**
   * No default database is set, so every statement names its schema; UTF-8 lets the escaped
   * non-ASCII text round-trip.
   */
  static final String URL = "jdbc:mysql://127.0.0.1:3307/?useSSL=false&characterEncoding=UTF-8";

  static Connection connect() throws Exception {
    return DriverManager.getConnection(URL, "root", "tugboat");
  }

  static String query(Connection c, String sql) throws Exception {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      // Returns the first column of the first row, or null when there is no row, which callers use
      // as the "not yet copied" signal.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** Polls until sql answers 1, for two minutes at most. */
  static void await(Connection c, String sql) throws Exception {
    // A MySQL comparison yields 1 or 0, so the check passes only on "1"; 401 rounds of 300 ms
    // sleeps give about two minutes.
    for (int i = 0; !"1".equals(query(c, sql)); i++) {
      if (i > 400) {
        throw new AssertionError("timed out: " + sql);
      }
      Thread.sleep(300);
    }
  }

  @Test
  void copiesInsertsUpdatesAndDeletesMadeAfterTheStart() throws Exception {
    try (Connection c = connect(); Statement st = c.createStatement()) {
      // Clearing both schemas keeps rows left by an earlier run from satisfying the waits below
      // before the job copies anything.
      for (String db : new String[] {"TugboatCommon", "CalvovanTugboatMIS"}) {
        st.execute("DELETE FROM " + db + ".Bus_Holiday WHERE HolidayID IN (101, 102)");
      }
      st.execute("DELETE FROM TugboatCommon.Disp_PortDictionary WHERE ID IN (900, 901)");
      // The target tables are addressed with different capitalization (Disp_Portdictionary,
      // Fin_Taxrule) from their source counterparts.
      st.execute("DELETE FROM CalvovanTugboatMIS.Disp_Portdictionary WHERE ID IN (900, 901)");
      st.execute("DELETE FROM TugboatCommon.Fin_TaxRule WHERE Id = 101");
      st.execute("DELETE FROM CalvovanTugboatMIS.Fin_Taxrule WHERE Id = 101");

      // main runs off the test thread; an exception is only printed, so a failed job shows up as a
      // timeout in a later wait.
      Thread job = new Thread(() -> {
        try {
          MySqlCdcSync.main(new String[] {"--hostname", "127.0.0.1", "--port", "3307", "--password", "tugboat"});
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      // As a daemon thread, a still-running job does not keep the JVM alive after the test ends.
      job.setDaemon(true);
      job.start();

      // Changes made during the snapshot arrive as skipped snapshot rows: wait for a probe to pass.
      for (int i = 1; query(c, "SELECT ID FROM CalvovanTugboatMIS.Disp_Portdictionary WHERE ID = 900") == null; i++) {
        // Each round writes a new name (probe1, probe2, ...) so every upsert is a fresh change;
        // 150 rounds of 800 ms allow about two minutes.
        if (i > 150) {
          throw new AssertionError("the job never followed the binlog");
        }
        st.execute("INSERT INTO TugboatCommon.Disp_PortDictionary VALUES (900, 'probe" + i
            + "') ON DUPLICATE KEY UPDATE PortName = VALUES(PortName)");
        Thread.sleep(800);
      }

      st.execute("INSERT INTO TugboatCommon.Bus_Holiday (HolidayID, HolidayName, HolidayDate) VALUES"
          + " (101, 'Spring', '2026-05-01 09:15:30'), (102, 'Autumn', '2026-10-01 00:00:00')");
      st.execute("INSERT INTO TugboatCommon.Disp_PortDictionary VALUES (901, '\u9752\u5c9b\u6e2f')");
      st.execute("INSERT INTO TugboatCommon.Fin_TaxRule VALUES (101, 12.50, 'vat')");
      // Two holidays, one port and one tax rule, so the UNION ALL counts 4 only when all four
      // inserts have arrived.
      await(c, "SELECT COUNT(*) = 4 FROM (SELECT HolidayID FROM CalvovanTugboatMIS.Bus_Holiday"
          + " WHERE HolidayID IN (101, 102) UNION ALL"
          + " SELECT ID FROM CalvovanTugboatMIS.Disp_Portdictionary WHERE ID = 901 UNION ALL"
          + " SELECT Id FROM CalvovanTugboatMIS.Fin_Taxrule WHERE Id = 101) t");
      // Casting to CHAR compares the exact stored DATETIME text, so any shift of the value during
      // copying would fail here.
      assertEquals("2026-05-01 09:15:30",
          query(c, "SELECT CAST(HolidayDate AS CHAR) FROM CalvovanTugboatMIS.Bus_Holiday WHERE HolidayID = 101"));
      assertEquals("\u9752\u5c9b\u6e2f", query(c, "SELECT PortName FROM CalvovanTugboatMIS.Disp_Portdictionary WHERE ID = 901"));
      // The value must keep two decimal places, not come back as 12.5.
      assertEquals("12.50", query(c, "SELECT Rate FROM CalvovanTugboatMIS.Fin_Taxrule WHERE Id = 101"));

      st.execute("UPDATE TugboatCommon.Bus_Holiday SET HolidayName = 'Labour' WHERE HolidayID = 101");
      st.execute("DELETE FROM TugboatCommon.Bus_Holiday WHERE HolidayID = 102");
      // The delete follows the update in the source, so the test reads row 101 only after row 102
      // is gone.
      await(c, "SELECT COUNT(*) = 0 FROM CalvovanTugboatMIS.Bus_Holiday WHERE HolidayID = 102");
      assertEquals("Labour", query(c, "SELECT HolidayName FROM CalvovanTugboatMIS.Bus_Holiday WHERE HolidayID = 101"));
      // The update writes the DATETIME again, through the same conversion as the insert.
      assertEquals("2026-05-01 09:15:30",
          query(c, "SELECT CAST(HolidayDate AS CHAR) FROM CalvovanTugboatMIS.Bus_Holiday WHERE HolidayID = 101"));
    }
  }
}
