/*
 * Counts metro entries ("21") and exits ("22") per date from comma-separated card records and
 * folds them into month-to-date rows of metro_monthly_flow, keyed by the "yyyy-MM-dd" date string
 * as id. main builds the per-(date, type) counts and the list of dates, then calls operator once
 * per date. operator loads that month's rows over JDBC and, depending on whether the day already
 * has a row, either adds the date's flow to it or inserts a row seeded from the latest earlier
 * day. It then adds the same flow to every later day's row. Each row holds cumulative totals, and
 * daily_avg_flow is that total divided by its day-of-month.
 */
package cn.dalnodex.day5

import java.sql.{DriverManager, Timestamp}
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

object metro_monthly {

  /**
   * Formatting and then reparsing to second precision drops the milliseconds, so 12:00:00.789
   * becomes 12:00:00.000.
   */
  def getNowTime(): Timestamp = {
    //获取当前时间
    val time = new Date().getTime //当前时间的长整数
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") //设置格式
    val string_time = format.format(time) //将数字时间变成指定格式的字符串
    val d = format.parse(string_time) //将字符串变为date  ,精确到秒
    val l = d.getTime //获得毫秒值
    val now_ts: Timestamp = new Timestamp(l) //将其变为Timestamp类型
    now_ts
  }

  /**
   * Opens a new connection for every call and binds params by 1-based position in the order given.
   * Returns the affected row count, and closes the statement and connection even when the update
   * throws.
   */
  private def executeUpdate(url: String, pro: Properties, sql: String, params: Any*): Int = {
    val conn = DriverManager.getConnection(url, pro)
    try {
      val ps = conn.prepareStatement(sql)
      try {
        params.zipWithIndex.foreach { case (p, i) => ps.setObject(i + 1, p) }
        ps.executeUpdate()
      } finally ps.close()
    } finally conn.close()
  }

  def operator(subway: RDD[((String, String), Int)], sc: SparkContext, sqlContext: SQLContext, id: String, date: String, year: Int, month: Int, day: String): Unit = {

    // collect pulls every (date, type) count to the driver before it is broadcast.
    val od: Broadcast[Array[((String, String), Int)]] = sc.broadcast(subway.collect())

    //创建(日期,进出站类型)->流量 的映射
    def createMapset(): mutable.Map[(String, String), Int] = {
      val idFlow = mutable.Map[(String, String), Int]()
      od.value.foreach(line => {
        val key: (String, String) = line._1
        val value: Int = line._2
        idFlow.put(key, value)
      })
      idFlow
    }

    val idFlow: mutable.Map[(String, String), Int] = createMapset()

    // Map.apply throws NoSuchElementException for an absent key, which is turned into 0, so a date
    // with no entries contributes nothing.
    def getInflow(date: String): Int = {
      var inflow = 0
      try {
        inflow = idFlow((date, "21"))
      } catch {
        case ex: java.util.NoSuchElementException => inflow = 0
      }
      inflow
    }

    def getOutflow(date: String): Int = {
      var outflow = 0
      try {
        outflow = idFlow((date, "22"))
      } catch {
        case ex: java.util.NoSuchElementException => outflow = 0
      }
      outflow
    }

    // Loads the whole table; the URL comes from the metro.url system property, with a built-in
    // default.
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://db.example:5432/metro"))
      .option("dbtable", "metro_monthly_flow")
      .option("user", "<user>")
      .option("password", "<password>").load()
    oldDF.registerTempTable("oldDF_table")
    // year and month are concatenated straight into the SQL text as numbers.
    val date_to_month = sqlContext.sql("select * from oldDF_table where month=" + month + " and year=" + year)
    date_to_month.registerTempTable("month_lineid_table")

    import org.apache.spark.sql.functions.substring
    import sqlContext.implicits._
    // Spark's substring is 1-based, so position 9 with length 2 is the day part of the id, e.g.
    // "2017-05-03" gives "03", matching the string day passed from main.
    val date_in_month = date_to_month.select(substring($"id", 9, 2)).collect().map(_.getString(0))
    val user = "<user>"
    val password = "<password>"
    val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://db.example:5432/metro")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)

    // Taken when some row in this month has the same day-of-month as the date being processed.
    if (date_in_month.contains(day)) {
      // Each column is fetched with its own query; head throws if no row has this id.
      val in_flow = date_to_month.filter($"id" === id).select("in_flow").collect().map(_.get(0).toString.toInt).head
      val out_flow = date_to_month.filter($"id" === id).select("out_flow").collect().map(_.get(0).toString.toInt).head
      val total_flow = date_to_month.filter($"id" === id).select("total_flow").collect().map(_.get(0).toString.toInt).head
      //更新当天id对应的数据
      executeUpdate(url, pro, "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
        in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date), (total_flow + getInflow(date) + getOutflow(date)) / day.toInt, id)
      //本月中日期大于当天的id
      val greater_id = date_to_month.filter(substring($"id", 9, 2) > day.toInt).select("id").collect().map(_.getString(0))

      // Later rows are cumulative, so each one gets this date's counts added and its average
      // recomputed with its own day number.
      if (!greater_id.isEmpty) {
        for (i <- greater_id) {
          // Zero-based substring(8, 10) picks the same two characters as the SQL substring(id, 9,
          // 2).
          val greater_day = i.substring(8, 10).toInt
          val in_flow = date_to_month.filter($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.filter($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          executeUpdate(url, pro,
            "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
            in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date), (total_flow + getInflow(date) + getOutflow(date)) / greater_day, i)
        }
      }
    } else {
      // Rows whose day-of-month is earlier than this date's day; the string day column is compared
      // against an int.
      val smaller = date_to_month.filter(substring($"id", 9, 2) < day.toInt)
      smaller.registerTempTable("smaller_table")
      //本月中日期小于当天的id
      val smaller_id = smaller.select("id").collect().map(_.getString(0))
      // With no earlier day this month, the new row holds only this date's counts, e.g. 300 in and
      // 200 out on day "02" gives total 500 and average 250.
      if (smaller_id.isEmpty) { //本月没有更早的日期
        // Logs a literal form of the insert; the executed statement below binds the same values as
        // parameters.
        println("insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year) values ('" + id + "'," + getNowTime() + "," + getNowTime() + "," + (getInflow(date) + getOutflow(date)) / day.toInt + "," + getInflow(date) + "," + month + "," + getOutflow(date) + "," + (getInflow(date) + getOutflow(date)) + "," + year + ")")
        executeUpdate(url, pro,
          "insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year) values (?,?,?,?,?,?,?,?,?)",
          id, getNowTime(), getNowTime(), (getInflow(date) + getOutflow(date)) / day.toInt, getInflow(date), month, getOutflow(date), getInflow(date) + getOutflow(date), year)
      }
      else { //本月有更早的日期
        //获取本月中早于当天的最大日期
        val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(_.getInt(0)).head
        //该日期对应的id，其流量作为本月的基数
        val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)=" + smaller_max_day).collect().map(_.getString(0)).head
        // The latest earlier day's cumulative totals form the base. Example: rows for days 01 and
        // 03, new day 05: total 2000 from day 03 plus this date's 500 gives 2500, and 2500 / 5 =
        // 500.
        val in_flow = smaller.filter($"id" === smaller_max_id).select("in_flow").collect().map(_.get(0).toString.toInt).head
        val out_flow = smaller.filter($"id" === smaller_max_id).select("out_flow").collect().map(_.get(0).toString.toInt).head
        val total_flow = smaller.filter($"id" === smaller_max_id).select("total_flow").collect().map(_.get(0).toString.toInt).head
        executeUpdate(url, pro,
          "insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year) values (?,?,?,?,?,?,?,?,?)",
          id, getNowTime(), getNowTime(), (getInflow(date) + getOutflow(date) + total_flow) / day.toInt, getInflow(date) + in_flow, month, getOutflow(date) + out_flow, getInflow(date) + getOutflow(date) + total_flow, year)
      }
      //本月中日期大于当天的数据
      val greater_id = date_to_month.filter(substring($"id", 9, 2) > day.toInt).select("id").collect().map(_.getString(0))
      // Runs after either insert path, so later rows in the month also absorb this date's counts.
      if (!greater_id.isEmpty) {
        for (i <- greater_id) {
          val greater_day = i.substring(8, 10).toInt
          val in_flow = date_to_month.filter($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.filter($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          executeUpdate(url, pro,
            "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
            in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date), (total_flow + getInflow(date) + getOutflow(date)) / greater_day, i)
        }
      }
    }

  }

  def main(args: Array[String]): Unit = {

    // Runs in a single local process.
    val conf = new SparkConf().setAppName("metro_monthly").setMaster("local")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)

    // The input path is read from the "input" system property, with a built-in default.
    val fileRDD: RDD[String] = sc.textFile(sys.props.getOrElse("input", "D:\\scala_mycode\\subway\\20170503"))
    // Field 4 is a timestamp cut at "T" to keep the date, and field 3 is the trade type. The match
    // has no default case, so any other type throws a MatchError and fails the job.
    val subway: RDD[((String, String), Int)] = fileRDD.map(x => {
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      val tradeType = s(3) match {
        case "地铁出站" => "22"
        case "地铁入站" => "21"
      }
      ((year_month_day, tradeType), 1)
    }).reduceByKey(_ + _)

    // Only the distinct dates are used from this RDD, as ids for operator.
    val subway_id = fileRDD.map(x => {
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      (year_month_day, 1)
    }).reduceByKey(_ + _)
    // Dates are processed one at a time on the driver, and each operator call reloads the table,
    // so rows written for earlier dates are seen by later ones.
    subway_id.collect().foreach(y => {
      val id = y._1
      val date = id
      // Positions follow "yyyy-MM-dd": "2017-05-03" gives year 2017, month 5 and day "03", which
      // is kept as a string.
      val year = date.substring(0, 4).toInt
      val month = date.substring(5, 7).toInt
      val day = date.substring(8, 10)
      operator(subway, sc, sqlContext, id, date, year, month, day)
    })
    sc.stop()
  }
}
