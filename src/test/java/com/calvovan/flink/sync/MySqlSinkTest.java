/*
 * Drives MySqlSink on its own, outside the job, by passing hand-built Debezium-style JSON change
 * events to invoke and reading the target schema back over JDBC. Each test gets a freshly opened
 * sink and connection. Before each test, keys in the 200s and T-prefixed values are deleted, which
 * keeps these rows apart from the ones the job test uses. The cases cover filling rowguid on
 * insert, matching updates and deletes by key or by every column, repairing misdecoded text, and
 * events that must write nothing or must throw.
 */
package com.calvovan.flink.sync;

import static com.calvovan.flink.sync.MySqlCdcSyncTest.connect;
import static com.calvovan.flink.sync.MySqlCdcSyncTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.flink.configuration.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MySqlSink through open, invoke and close, with Debezium-shaped events, on the stand-in's target. */
class MySqlSinkTest {

  /**
   * Targets the same server and port as connect, writing into the target schema the queries below
   * read.
   */
  private final MySqlSink sink = new MySqlSink("127.0.0.1", 3307, "CalvovanTugboatMIS", "root", "tugboat");
  private Connection db;

  @BeforeEach
  void open() throws Exception {
    db = connect();
    // Setting the catalog lets cleanup and checks use bare table names.
    db.setCatalog("CalvovanTugboatMIS");
    try (Statement st = db.createStatement()) {
      st.execute("DELETE FROM Bus_Holiday WHERE HolidayID BETWEEN 200 AND 299");
      st.execute("DELETE FROM Disp_Portdictionary WHERE ID BETWEEN 200 AND 299");
      st.execute("DELETE FROM Sal_Taxlevel WHERE LevelName LIKE 'T%'");
      st.execute("DELETE FROM Tug_Certificate WHERE CertificateNo IN ('T-201', '1234567890123')");
    }
    // open runs before every test and close after it, so no sink state carries from one test to
    // the next.
    sink.open(new Configuration());
  }

  @AfterEach
  void close() throws Exception {
    sink.close();
    db.close();
  }

  private void send(String op, String table, String row) throws Exception {
    // A delete carries the row in its "before" image and the other operations in "after"; the row
    // JSON is inserted unescaped.
    String image = "d".equals(op) ? "before" : "after";
    sink.invoke("{\"op\":\"" + op + "\",\"source\":{\"table\":\"" + table + "\"},\"" + image + "\":" + row + "}", null);
  }

  @Test
  void insertFillsMissingRowguid() throws Exception {
    send("c", "Bus_Holiday", "{\"HolidayID\":201,\"HolidayName\":\"Spring\"}");
    assertEquals("Spring", query(db, "SELECT HolidayName FROM Bus_Holiday WHERE HolidayID = 201"));
    // The event has no rowguid, yet the row must get a lowercase 8-4-4-4-12 hex UUID.
    assertTrue(query(db, "SELECT rowguid FROM Bus_Holiday WHERE HolidayID = 201")
        .matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
  }

  @Test
  void updateByIdColumnOrPrimaryKeyOrInsertWhenAbsent() throws Exception {
    // Events name the table Disp_PortDictionary while the target queries use Disp_Portdictionary.
    send("c", "Disp_PortDictionary", "{\"ID\":201,\"PortName\":\"Old\"}");
    send("u", "Disp_PortDictionary", "{\"ID\":201,\"PortName\":\"New\"}");
    // An update for an ID that is not there yet must insert the row rather than change nothing.
    send("u", "Disp_PortDictionary", "{\"ID\":202,\"PortName\":\"Absent\"}");
    // GROUP_CONCAT would give "Old,New" if the update had added a second row instead of changing
    // the first.
    assertEquals("New", query(db, "SELECT GROUP_CONCAT(PortName) FROM Disp_Portdictionary WHERE ID = 201"));
    assertEquals("Absent", query(db, "SELECT PortName FROM Disp_Portdictionary WHERE ID = 202"));

    // This table is matched by CertificateNo, since the event has no ID column.
    send("c", "Tug_Certificate", "{\"CertificateNo\":\"T-201\",\"CertificateName\":\"Old\"}");
    send("u", "Tug_Certificate", "{\"CertificateNo\":\"T-201\",\"CertificateName\":\"New\"}");
    assertEquals("New", query(db, "SELECT GROUP_CONCAT(CertificateName) FROM Tug_Certificate WHERE CertificateNo = 'T-201'"));
  }

  @Test
  void thirteenDigitsOutsideDatetimeColumnsStayAsGiven() throws Exception {
    // A 13-digit value shaped like epoch milliseconds in a non-DATETIME column must be stored as
    // given, not turned into a date.
    send("c", "Tug_Certificate", "{\"CertificateNo\":\"1234567890123\",\"IssueTime\":1704067200000}");
    assertEquals("1704067200000", query(db, "SELECT IssueTime FROM Tug_Certificate WHERE CertificateNo = '1234567890123'"));
  }

  @Test
  void deleteByPrimaryKeyOrByAllColumns() throws Exception {
    send("c", "Disp_PortDictionary", "{\"ID\":203,\"PortName\":\"Kept name\"}");
    // The delete image has a different PortName but still removes row 203, so matching uses ID
    // alone.
    send("d", "Disp_PortDictionary", "{\"ID\":203,\"PortName\":\"Other name\"}");
    assertNull(query(db, "SELECT ID FROM Disp_Portdictionary WHERE ID = 203"));

    send("c", "Sal_TaxLevel", "{\"LevelName\":\"T1\",\"LowerLimit\":100}");
    send("c", "Sal_TaxLevel", "{\"LevelName\":\"T1\",\"LowerLimit\":200}");
    // Two rows share LevelName T1, so only a match on every column removes the 100 row and leaves
    // "200".
    send("d", "Sal_TaxLevel", "{\"LevelName\":\"T1\",\"LowerLimit\":100}");
    assertEquals("200", query(db, "SELECT GROUP_CONCAT(LowerLimit) FROM Sal_Taxlevel WHERE LevelName = 'T1'"));
  }

  @Test
  void chineseIsKeptAndMisdecodedTextRepaired() throws Exception {
    String port = "\u9752\u5c9b\u6e2f";
    // Encoding to UTF-8 and reading the bytes as ISO-8859-1 turns each of the three characters
    // into three Latin-1 characters, nine in all.
    String misdecoded = new String(port.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    send("c", "Disp_PortDictionary", "{\"ID\":207,\"PortName\":\"" + port + "\"}");
    send("c", "Disp_PortDictionary", "{\"ID\":208,\"PortName\":\"" + misdecoded + "\"}");
    assertEquals(port + "," + port,
        query(db, "SELECT GROUP_CONCAT(PortName ORDER BY ID) FROM Disp_Portdictionary WHERE ID IN (207, 208)"));
  }

  @Test
  void snapshotAndTablelessEventsWriteNothing() throws Exception {
    // "r" is a snapshot read; neither it nor the event without a source table may write a row.
    send("r", "Disp_PortDictionary", "{\"ID\":204,\"PortName\":\"Snapshot\"}");
    sink.invoke("{\"op\":\"c\",\"after\":{\"ID\":205,\"PortName\":\"No source\"}}", null);
    assertEquals("0", query(db, "SELECT COUNT(*) FROM Disp_Portdictionary WHERE ID IN (204, 205)"));
  }

  @Test
  void writeIntoMissingTableThrows() throws Exception {
    // The SQLException from writing to a table the target lacks reaches the caller of invoke.
    assertThrows(SQLException.class, () -> send("c", "Bus_Missing", "{\"HolidayID\":206}"));
  }
}
