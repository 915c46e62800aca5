/*
 * Counts subway entry and exit records from a comma-separated text file per day and line, then
 * folds each day's counts into a monthly per-line row of the JDBC table line_monthly_flow. main
 * builds reduced counts keyed by (day, trade code, line code) and the distinct (day, line code)
 * pairs, then calls operator once per pair on the driver. operator turns the counts into a local
 * map, reloads the table, and either inserts a new month row or adds the day's counts to the
 * existing one.
 */
package cn.dalnodex.subway

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}

object line_monthly_flow_new {
  /**
   * Formatting then parsing drops milliseconds, so 12:00:00.789 becomes 12:00:00.000.
   */
  def getNowTime(): Timestamp = {
    val time = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val t = new Timestamp(d.getTime)
    return t
  }

  def operator(subway: RDD[((String, String, String), Int)], sc: SparkContext, sqlContext: SQLContext, id: (String, String), date: String, lineId: String, year: Int, month: Int, day: Int): Unit = {
    // The whole reduced count RDD is brought to the driver; createMapset then reads it back from
    // the broadcast there.
    val od = sc.broadcast(subway.collect())

    // Keys are already unique after reduceByKey, so each put adds a new entry.
    def createMapset() = {
      val id_flow = scala.collection.mutable.Map[(String, String, String), Int]()
      for (line <- od.value) {
        id_flow.put(line._1, line._2)
      }
      id_flow
    }

    val Map = createMapset()

    // Entry count ("21") for the given day and line, 0 if there is none
    def getInflow(date: String, lineId: String) = {
      var inflow = 0
      try {
        inflow = Map((date, "21", lineId))
      }
      catch {
        // The handler's value is discarded; the method returns inflow, which stays 0 when the
        // lookup fails.
        case _: NoSuchElementException => 0
      }
      inflow
    }

    // Exit count ("22") for the given day and line, 0 if there is none
    def getOutflow(date: String, lineId: String) = {
      var outflow = 0
      try {
        outflow = Map((date, "22", lineId))
      }
      catch {
        case _: NoSuchElementException => 0
      }
      outflow
    }

    // The table is reloaded on each operator call, from the metro.url system property or its
    // default.
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro"))
      .option("dbtable", "line_monthly_flow")
      .option("user", "<user>")
      .option("password", "<password>")
      .load()
    oldDF.registerTempTable("oldDF_table")

    val user = "<user>"
    val password = "<password>"
    val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)

    // Rows for this year, month and line, registered so the later in_flow, out_flow and total_flow
    // queries can select by id.
    val date_to_month = sqlContext.sql(s"select * from oldDF_table where year=${year} and month=${month} and line_id=${lineId}")
    date_to_month.registerTempTable("month_lineid_table")
    val month_id = sqlContext.sql(s"select id from oldDF_table where year=${year} and month=${month} and line_id=${lineId}").collect().map(row => row.getString(0))
    val month_day = sqlContext.sql(s"select source_day from oldDF_table where year=${year} and month=${month} and line_id=${lineId}").collect().map(row => row.getInt(0))

    if (month_id.isEmpty) {
      // The new id is yyyy-MM plus the line code, e.g. ("2019-03-15", "268") gives "2019-03268".
      val id_1 = id._1.substring(0, 7)
      val id_2 = id._2
      val id_ = Array(id_1,id_2).mkString("")
      // Integer division by the day of month: 3000 in plus 2900 out on day 15 gives 5900 / 15 =
      // 393.
      val avg = (getInflow(date, lineId) + getOutflow(date, lineId)) / day
      DAOUtil.executeUpdate(url, pro, s"insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,line_id,month,out_flow,total_flow," +
        "year,source_day,date) values (?,?,?,?,?,?,?,?,?,?,?,?)", id_, getNowTime(), getNowTime(), avg, getInflow(date, lineId),
          lineId, month, getOutflow(date, lineId), getInflow(date, lineId) + getOutflow(date, lineId), year, day, date)
    }
    else {
      val former_id = month_id.head
      val former_day = month_day.head
      val now_day = day
      // Going through toString lets the count parse whatever numeric type the column is read as.
      val in_flow = sqlContext.sql(s"select in_flow from month_lineid_table where id='${former_id}'").collect().map(row => row.get(0).toString.toInt).head
      val out_flow = sqlContext.sql(s"select out_flow from month_lineid_table where id='${former_id}'").collect().map(row => row.get(0).toString.toInt).head
      val total_flow = sqlContext.sql(s"select total_flow from month_lineid_table where id='${former_id}'").collect().map(row => row.get(0).toString.toInt).head
      // When the stored source_day is later, the counts are added but date and source_day stay and
      // the average uses the stored day; otherwise both advance. E.g. stored total 5900 on day 15
      // plus 400 in and 380 out on day 16 gives 6680 / 16 = 417.
      if (former_day > now_day) {
        val now_time = getNowTime()
        DAOUtil.executeUpdate(url, pro, "update line_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?,modify_date=? where id=?",
          in_flow + getInflow(date, lineId), out_flow + getOutflow(date, lineId), total_flow + getInflow(date, lineId) + getOutflow(date, lineId),
          (total_flow + getInflow(date, lineId) + getOutflow(date, lineId)) / former_day, now_time, former_id)
      } else {
        val now_time = getNowTime()
        DAOUtil.executeUpdate(url, pro, "update line_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?,date=?,source_day=?,modify_date=? where id=?",
          in_flow + getInflow(date, lineId), out_flow + getOutflow(date, lineId), total_flow + getInflow(date, lineId) + getOutflow(date, lineId),
          (total_flow + getInflow(date, lineId) + getOutflow(date, lineId)) / now_day, date, day, now_time, former_id)
      }
    }
  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("line_monthly_flow_new")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    val fileRDD = sc.textFile(args(0))
    val subway = fileRDD.map(x => {
      // Fields used: index 3 trade type, 4 a timestamp whose date precedes "T", 5 line name.
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)

      // Any trade type or line name outside these cases throws MatchError and fails the job.
      val tradeType = s(3) match {
        case "地铁入站" => "21";
        case "地铁出站" => "22"
      }

      val lineId = s(5) match {
        case "地铁一号线" => "268";
        case "地铁二号线" => "260";
        case "地铁三号线" => "261";
        case "地铁四号线" => "262";
        case "地铁五号线" => "263";
        case "地铁七号线" => "265";
        case "地铁九号线" => "267";
        case "地铁十一号线" => "241"
      }
      ((year_month_day, tradeType, lineId), 1)
    }).reduceByKey(_ + _)

    // A second pass over the same file yields the distinct day and line pairs; their counts are
    // not used.
    val subway_id = fileRDD.map(x => {
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)

      val lineId = s(5) match {
        case "地铁一号线" => "268";
        case "地铁二号线" => "260";
        case "地铁三号线" => "261";
        case "地铁四号线" => "262";
        case "地铁五号线" => "263";
        case "地铁七号线" => "265";
        case "地铁九号线" => "267";
        case "地铁十一号线" => "241"
      }
      ((year_month_day, lineId), 1)
    }).reduceByKey(_ + _)

    // Pairs are collected and processed one after another on the driver, each reading and writing
    // the table.
    subway_id.collect().foreach(y => {
      val id = y._1
      val date = id._1
      val lineId = id._2
      // Substring positions assume the date is yyyy-MM-dd.
      val year = date.substring(0, 4).toInt
      val month = date.substring(5, 7).toInt
      val day = date.substring(8, 10).toInt
      operator(subway, sc, sqlContext, id, date, lineId, year, month, day)
    })

    sc.stop()
  }

}
