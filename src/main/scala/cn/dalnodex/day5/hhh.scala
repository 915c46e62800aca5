/*
 * Starts a local Spark SQL context, loads two PostgreSQL tables through JDBC and registers each as
 * a temporary table, then builds a two-row DataFrame from an explicit schema and prints every row
 * of the device table. Nested helpers turn Unix seconds into time text, turn a day string into a
 * Timestamp, give the current time as a Timestamp, and list files recursively.
 */
package cn.dalnodex.day5

import java.io.File
import java.text.SimpleDateFormat

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.types.{DateType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SQLContext}

object hhh {

    def main(args: Array[String]): Unit = {

      // Output uses the JVM default time zone, so the same input gives different text on hosts in
      // different zones.
      def tranTimeToString(tm:String) :String={
        val fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val time = tm
        // seconds to milliseconds
        val t = time + "000"
        val tim = fm.format(new java.util.Date(t.toLong))
        tim
      }

      // Only the day is parsed, so the Timestamp falls at local midnight; a malformed string
      // throws ParseException.
      def stringTotimestamp(date:String)={
        val format = new SimpleDateFormat("yyyy-MM-dd")
        val d = format.parse(date)
        val t = new java.sql.Timestamp(d.getTime)
        t
      }

      // Formatting and then parsing back drops the milliseconds, so the result is cut to whole
      // seconds.
      def getNowTime()={
        val time = (new java.util.Date).getTime()
        val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val string_time = format.format(time)
        val d = format.parse(string_time)
        val date = new java.sql.Timestamp(d.getTime())
        date
      }

      // files of dir first, then recursively those of its subdirectories
      def subdirs2(dir: File): Iterator[File] = {
        // dir must be a readable directory, because listFiles returns null otherwise.
        val d = dir.listFiles.filter(_.isDirectory)
        val f = dir.listFiles.filter(_.isFile).toIterator
        // flatMap on the iterator descends lazily, one subdirectory at a time as the result is
        // consumed.
        f ++ d.toIterator.flatMap(subdirs2 _)
      }

      val conf = new SparkConf().setAppName("line_monthly_flow").setMaster("local")
      val sc = new SparkContext(conf)
      val sqlContext = new SQLContext(sc)

      // load() reads only the table schema; rows are fetched when a query runs.
      val DatajdbcDF = sqlContext.read.format("jdbc")
        .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro"))
        .option("dbtable", "line_daily_flow")
        .option("user", "db_user")
        .option("password", "<DB_PASSWORD>").load()

      DatajdbcDF.registerTempTable("subway_table")
      var id="2018-06-2326846154246441719678"
      val date = "2018-05-02"
      // Characters 8 and 9 are the day of month, "02" here.
      val dat = date.substring(8,10)
      val lineId = "260"
      val month = 5
      val tm = "1502036122"
      val date_now = tranTimeToString(tm)
      val schema = StructType(List(
        StructField("integer_column", IntegerType, nullable = false),
        StructField("string_column", StringType, nullable = true),
        StructField("date_column", DateType, nullable = true)
      ))

      // The values in each Row must follow the schema's order and types: Int, String, then
      // java.sql.Date for DateType.
      val rdd = sc.parallelize(Seq(
        Row(1, "First Value", java.sql.Date.valueOf("2010-01-01")),
        Row(2, "Second Value", java.sql.Date.valueOf("2010-02-01"))
      ))

      val df = sqlContext.createDataFrame(rdd, schema)
      var a = 2
      a+=3
      //  加载device数据源
      val deviceInfoDF = sqlContext.read.format("jdbc")
        .option("url", sys.props.getOrElse("police_traffic.url", "jdbc:postgresql://203.0.113.8:5432/police_traffic"))
        .option("dbtable", "deviceinfo")
        .option("user", "db_admin")
        .option("password", "<DB_PASSWORD>").load()
      // Any earlier view with this name is replaced.
      deviceInfoDF.createOrReplaceTempView("deviceInfo_table")
      //  查询deviceinfo表所有数据并显示
      sqlContext.sql("select * from deviceInfo_table").show()
      // sql() plans the query and returns a DataFrame; no rows are read until an action runs on
      // it.
      sqlContext.sql("select * from subway_table where id=\""+id+"\"")
    }
}
