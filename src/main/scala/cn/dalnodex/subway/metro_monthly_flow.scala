/*
 * Keeps month-to-date metro passenger totals: main counts entry and exit records per day from a
 * text file, and operator merges each day into the metro_monthly_flow table. Each row, keyed by
 * its yyyy-MM-dd id, holds running in, out and total counts up to that day, plus the total divided
 * by the day of month. operator reads the month's rows over Spark JDBC and writes through
 * executeUpdate. It updates or inserts the new day's row, then adds the same counts to every later
 * day's row.
 */
package cn.dalnodex.subway

import java.sql.{DriverManager, Timestamp}
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{SQLContext, functions}
import org.apache.spark.{SparkContext, SparkConf}

/**
  * 地铁月客流OD，每日计算当月的
  *
  */
object metro_monthly_flow {
  /**
   * Formats the current time to whole seconds and parses it back, so the timestamp drops
   * milliseconds: 12:00:00.789 becomes 12:00:00.000.
   */
  def getNowTime(): Timestamp = {
    val time = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val now_time = new Timestamp(d.getTime)
    now_time
  }

  /**
   * Opens a new connection for each statement and closes the statement, then the connection, in
   * finally blocks, even when binding or execution throws.
   */
  private def executeUpdate(url: String, pro: Properties, sql: String, params: Any*): Unit = {
    val conn = DriverManager.getConnection(url, pro)
    try {
      val ps = conn.prepareStatement(sql)
      try {
        // JDBC parameters are 1-based, so the first vararg fills the first question mark; the
        // argument count must match the placeholders.
        for ((p, i) <- params.zipWithIndex) ps.setObject(i + 1, p)
        ps.executeUpdate()
      } finally {
        ps.close()
      }
    } finally {
      conn.close()
    }
  }

  /**
   * subway holds per-(date, code) counts for every day in the input, so each call collects it and
   * rebuilds the map; id and date are the same yyyy-MM-dd string, and day is its two-digit day of
   * month.
   */
  def operator(subway: RDD[((String, String), Int)], sc: SparkContext, sqlContext: SQLContext, id: String, date: String, year: Int, month: Int, day: String): Unit = {
    val od = sc.broadcast(subway.collect())

    def createMapset(): scala.collection.mutable.Map[(String, String), Int] = {
      val idFlow = scala.collection.mutable.Map[(String, String), Int]()
      for (line <- od.value) {
        idFlow.put(line._1, line._2)
      }
      idFlow
    }

    val idFlow = createMapset()

    //入站客流，没有记录时为0
    def getInflow(date: String): Int = {
      // Code 21 is the key main gives entry records; getOutflow below uses 22 for exits.
      try {
        idFlow((date, "21"))
      } catch {
        case t: NoSuchElementException => {
          0
        }
      }
    }

    //出站客流，没有记录时为0
    def getOutflow(date: String): Int = {
      try {
        idFlow((date, "22"))
      } catch {
        case t: NoSuchElementException => {
          0
        }
      }
    }

    import sqlContext.implicits._
    // Loads the whole table; the year and month filter runs afterwards in Spark SQL.
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://db.example:5432/metro"))
      .option("dbtable", "metro_monthly_flow")
      .option("user", "db_user")
      .option("password", "PASSWORD_PLACEHOLDER").load()
    oldDF.registerTempTable("oldDF_table")

    val user = "db_user"
    val password = "PASSWORD_PLACEHOLDER"
    val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://db.example:5432/metro")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)

    //取出当月已经有的数据，在当月的数据上增加
    val date_to_month = sqlContext.sql("select * from oldDF_table where month=" + month + " and year=" + year)
    date_to_month.registerTempTable("month_table")
    //遍历当月已经存在的具体日期，判断当前数据的日期是否已经存在
    val date_in_month = date_to_month.select(functions.substring($"id", 9, 2)).collect().map(_.getString(0))
    if (date_in_month.contains(day)) {
      //如果当前时间已经存在，那就在当前时间的数据上增加
      val in_flow = date_to_month.where($"id" === id).select("in_flow") //in_flow
        .collect().map(_.get(0).toString.toInt).head
      val out_flow = date_to_month.where($"id" === id).select("out_flow") //out_flow
        .collect().map(_.get(0).toString.toInt).head
      val total_flow = date_to_month.where($"id" === id).select("total_flow") //total_flow
        .collect().map(_.get(0).toString.toInt).head
      // New values are the old cumulative values plus this day's counts; the average uses integer
      // division by the day number, so a total of 730 on day 05 stores 146.
      executeUpdate(url, pro, "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
        in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date),
        (total_flow + getInflow(date) + getOutflow(date)) / day.toInt, id)

      //如果新来的数据中有比当前时间更晚的时间
      val greater_id = sqlContext.sql("select id from month_table where substring(id,9,2)>" + day.toInt)
        .collect().map(_.getString(0))
      // Later rows already include the earlier sums, so each must also absorb this day's counts
      // for the running totals to stay cumulative.
      if (greater_id.nonEmpty) {
        for (i <- greater_id) {
          // Scala substring is 0-based, so 8 to 10 picks the same day digits; each row divides by
          // its own day, so a new total of 1080 on day 07 gives 154.
          val greater_day = i.substring(8, 10).toInt
          val in_flow = date_to_month.where($"id" === i).select("in_flow")
            .collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.where($"id" === i).select("out_flow")
            .collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.where($"id" === i).select("total_flow")
            .collect().map(_.get(0).toString.toInt).head
          executeUpdate(url, pro, "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
            in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date),
            (total_flow + getInflow(date) + getOutflow(date)) / greater_day, i)
        }
      }

    } else {
      //新增当前时间
      //先与比当前时间小的最大值相加
      val smaller = sqlContext.sql("select * from month_table where substring(id,9,2)<" + day.toInt)
      smaller.registerTempTable("smaller_table")
      val smaller_id = sqlContext.sql("select id from month_table where substring(id,9,2)<" + day.toInt)
        .collect().map(_.getString(0))
      // With no earlier day stored, the new row's cumulative values are just this day's counts.
      if (smaller_id.isEmpty) {
        //新增的日期比已经存在的都小,就直接插入数据
        executeUpdate(url, pro, "insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year) values (?,?,?,?,?,?,?,?,?)",
          id, getNowTime(), getNowTime(), (getInflow(date) + getOutflow(date)) / day.toInt, getInflow(date), month,
          getOutflow(date), getInflow(date) + getOutflow(date), year)

      } else {
        //找出比该id的时间小的里面时间最大的哪一天
        val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table")
          .collect().map(_.getInt(0)).head
        // The most recent earlier day's row already carries the month's running sums up to that
        // day.
        val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)=" + smaller_max_day)
          .collect().map(_.getString(0)).head
        val in_flow = smaller.where($"id" === smaller_max_id).select("in_flow")
          .collect().map(_.get(0).toString.toInt).head
        val out_flow = smaller.where($"id" === smaller_max_id).select("out_flow")
          .collect().map(_.get(0).toString.toInt).head
        val total_flow = smaller.where($"id" === smaller_max_id).select("total_flow")
          .collect().map(_.get(0).toString.toInt).head
        // Example: day 03 holds in 300, out 250, total 550; with 100 entries and 80 exits on day
        // 05, the new row gets in 400, out 330, total 730 and average 146.
        executeUpdate(url, pro, "insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year) values (?,?,?,?,?,?,?,?,?)",
          id, getNowTime(), getNowTime(), (getInflow(date) + getOutflow(date) + total_flow) / day.toInt, getInflow(date) + in_flow, month,
          getOutflow(date) + out_flow, getInflow(date) + getOutflow(date) + total_flow, year)

      }

      //再与比当前时间大的数据相加即可
      val greater_id = sqlContext.sql("select id from month_table where substring(id,9,2)>" + day.toInt)
        .collect().map(_.getString(0))
      // Runs after the insert, adding the new day's counts to every later row as in the
      // existing-day branch.
      if (greater_id.nonEmpty) {
        for (i <- greater_id) {
          val greater_day = i.substring(8, 10).toInt
          val in_flow = date_to_month.where($"id" === i).select("in_flow")
            .collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.where($"id" === i).select("out_flow")
            .collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.where($"id" === i).select("total_flow")
            .collect().map(_.get(0).toString.toInt).head
          executeUpdate(url, pro, "update metro_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=? where id=?",
            in_flow + getInflow(date), out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date),
            (total_flow + getInflow(date) + getOutflow(date)) / greater_day, i)
        }
      }
    }
  }

  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("metro_monthly_flow")

    val sc = new SparkContext(conf)

    val sqlContext = new SQLContext(sc)

    // Each line is comma-separated, with the trade type in field 3 and a timestamp in field 4
    // whose part before T is the date.
    val fileRDD = sc.textFile("/datum/szt/subway/" + args(0))

    val subway = fileRDD.map { x =>
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      // These codes are the keys getInflow and getOutflow look up; the match has only these two
      // cases, so the input must hold only these trade types.
      val tradeType = s(3) match {
        case "地铁出站" => "22"
        case "地铁入站" => "21"
      }
      ((year_month_day, tradeType), 1)
    }.reduceByKey(_ + _)

    // Only the distinct dates are used; their counts are ignored.
    val subway_id = fileRDD.map { x =>
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      (year_month_day, 1)
    }.reduceByKey(_ + _)

    subway_id.collect.foreach(y => {
      val id = y._1
      val date = id
      // The substring positions assume the yyyy-MM-dd layout; day stays zero-padded, like "05", to
      // match the SQL substrings in operator.
      val year = date.substring(0, 4).toInt
      val month = date.substring(5, 7).toInt
      val day = date.substring(8, 10)
      operator(subway, sc, sqlContext, id, date, year, month, day)
    })
    sc.stop()
  }

}
