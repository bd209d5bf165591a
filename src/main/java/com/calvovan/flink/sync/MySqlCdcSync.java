/*
 * Copies a fixed list of tables from one MySQL database into another database on the same server,
 * using a change-data-capture source whose events are JSON strings consumed by MySqlSink. main
 * reads the connection settings, builds the Debezium property set, and creates the source with
 * initial startup, so it snapshots the existing rows and then follows the binlog. The stream runs
 * with parallelism 1, so events reach the single sink instance in the order the source emits them.
 */
package com.calvovan.flink.sync;

import com.ververica.cdc.connectors.mysql.MySqlSource;
import com.ververica.cdc.connectors.mysql.table.StartupOptions;
import com.ververica.cdc.debezium.DebeziumSourceFunction;
import com.ververica.cdc.debezium.JsonDebeziumDeserializationSchema;

import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.datastream.DataStreamSource;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * Streaming job that copies the listed tables from the TugboatCommon database into
 * CalvovanTugboatMIS. Each record is a Debezium change event serialized as a JSON string and handed
 * to MySqlSink.
 */
public class MySqlCdcSync {

  /**
   * Arguments are read as --key value pairs. Any key left out falls back to the default given
   * beside it, and the job starts only when execute is called at the end.
   */
  public static void main(String[] args) throws Exception {
    // 服务器设置：--hostname --port --username --password，源库与目标库在同一台服务器上
    final ParameterTool params = ParameterTool.fromArgs(args);
    // The same host, port and credentials serve both the source and the sink. One account must
    // therefore be able to read the source tables' binlog and also write to the target database.
    final String hostname = params.get("hostname", "192.168.0.77");
    // getInt parses the value as an integer, so a non-numeric --port makes startup fail instead of
    // falling back to 3306.
    final int port = params.getInt("port", 3306);
    final String username = params.get("username", "root");
    final String password = params.get("password", "<password>");
    // 设置执行环境，使用 Flink 的流执行环境
    final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
    // 设置并行度为 1
    env.setParallelism(1);

    // These properties are handed to Debezium through debeziumProperties on the source builder.
    Properties properties = new Properties();
    // MySQL treats the binlog reader as a replica with this id. It must differ from every other
    // replica or CDC client on the same server, or the connections conflict.
    properties.setProperty("database.server.id", "168168");
    // The logical server name appears in each event's source block.
    properties.setProperty("database.server.name", "mysql-source");
    // 在 properties 中添加编码设置
    properties.setProperty("database.character.set", "utf8mb4");
    properties.setProperty("database.collation.name", "utf8mb4_unicode_ci");
    // Pinning the zone on each of these keys keeps DATETIME and TIMESTAMP conversions consistent
    // with the server. Otherwise the copied temporal values could be shifted.
    properties.setProperty("database.time_zone", "Asia/Shanghai");
    properties.setProperty("database.serverTimezone", "Asia/Shanghai");
    properties.setProperty("database.connectionTimeZone", "Asia/Shanghai");
    properties.setProperty("database.connection.properties", "useUnicode=true&characterEncoding=UTF-8&useSSL=false&serverTimezone=Asia/Shanghai&characterSetResults=utf8mb4&characterSetServer=utf8mb4");
    // 设置序列化器编码
    properties.setProperty("key.converter", "org.apache.kafka.connect.json.JsonConverter");
    properties.setProperty("value.converter", "org.apache.kafka.connect.json.JsonConverter");
    properties.setProperty("key.converter.schemas.enable", "false");
    properties.setProperty("value.converter.schemas.enable", "false");
    properties.setProperty("key.converter.encoding", "UTF-8");
    properties.setProperty("value.converter.encoding", "UTF-8");
    // 设置 MySQL 连接属性
    properties.setProperty("binlog.row.image", "FULL");
    // DDL that Debezium cannot parse is skipped rather than stopping the source while it maintains
    // its schema history.
    properties.setProperty("database.history.skip.unparseable.ddl", "true");
    // 添加更多编码相关设置
    properties.setProperty("debezium.source.encoding", "UTF-8");
    properties.setProperty("debezium.sink.encoding", "UTF-8");
    properties.setProperty("debezium.connector.encoding", "UTF-8");
    properties.setProperty("debezium.binlog.encoding", "UTF-8");
    properties.setProperty("debezium.mysql.encoding", "UTF-8");
    properties.setProperty("mysql.character.set", "utf8mb4");
    properties.setProperty("mysql.collation.name", "utf8mb4_unicode_ci");
    properties.setProperty("binlog.character.set", "utf8mb4");
    properties.setProperty("source.encoding", "UTF-8");
    properties.setProperty("sink.encoding", "UTF-8");
    // DECIMAL columns are emitted as plain strings such as "12.50" rather than encoded bytes, so
    // the sink receives readable numeric text without losing precision.
    properties.setProperty("decimal.handling.mode", "string");

    // 构建 MySQL CDC 数据源
    DebeziumSourceFunction<String> mySqlSource = MySqlSource.<String>builder()
        .hostname(hostname) // MySQL 主机名
        .port(port) // MySQL 端口
        .databaseList("TugboatCommon") // 要同步的数据库列表
        .tableList("TugboatCommon.Bus_Holiday","TugboatCommon.Bus_ShipPaymentType","TugboatCommon.Bus_ShipPaymentType_ShipType","TugboatCommon.Disp_Port","TugboatCommon.Disp_PortDictionary","TugboatCommon.Disp_Tugboat","TugboatCommon.Disp_DeepLevel","TugboatCommon.Disp_Berthage","TugboatCommon.Disp_BerthageDictionary","TugboatCommon.Disp_Pilot","TugboatCommon.Disp_Tugboatowner","TugboatCommon.Disp_Waterway","TugboatCommon.Fin_AssistCode","TugboatCommon.Fin_AssistCodeItem","TugboatCommon.Fin_Subject","TugboatCommon.Fin_Subject_AssistCode","TugboatCommon.Fin_TaxRule","TugboatCommon.Pro_FeeItemAssistCode","TugboatCommon.Pro_FeeItemSettings","TugboatCommon.Sal_Holiday","TugboatCommon.Sal_SocialInsuranceStandard","TugboatCommon.Sal_TaxLevel","TugboatCommon.Tug_Certificate")// 要同步的表列表，显示为：数据库名.表名
        .username(username) // MySQL 用户名
        .password(password) // MySQL 密码
        .startupOptions(StartupOptions.initial()) // 启动选项，从最初开始读取
        .deserializer(new JsonDebeziumDeserializationSchema()) // 使用 JSON 格式反序列化 CDC 数据
        .debeziumProperties(properties)
        .build();

    // 从 MySQL CDC 数据源创建数据流
    DataStreamSource<String> sourceStream = env.addSource(mySqlSource);

    // 添加 sink，将数据同步到目标 MySQL 数据库
    sourceStream.addSink(new MySqlSink(
        hostname,   // 目标数据库主机
        port,        // 目标数据库端口
        "CalvovanTugboatMIS",// 目标数据库名
        username,     // 目标数据库用户名
        password   // 目标数据库密码
    ));

    // 执行作业，指定作业名称
    env.execute("MySQL CDC Data Sync");
  }
}
