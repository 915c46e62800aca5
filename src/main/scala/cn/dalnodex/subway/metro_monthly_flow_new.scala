/*
 * Aggregates metro card transactions from a comma-separated text file into one row per month in a
 * PostgreSQL table. main counts records per date and per date and direction (21 for entry, 22 for
 * exit), then calls operator once per date on the driver. operator reads the monthly table over
 * JDBC and either inserts the month's first row or adds the day's counts to the existing row. The
 * table is reread on every call, so each date builds on rows written for earlier dates.
 */
package cn.dalnodex.subway

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext

import scala.collection.mutable.Map

object metro_monthly_flow_new {

  /**
    * 获取当前时间
    * @return  时间戳
    */
  def getNowTime(): Timestamp = {
    // Formatting to whole seconds and parsing back drops the milliseconds, so 12:00:00.789 becomes
    // 12:00:00.000.
    val time = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val date = new Timestamp(d.getTime)
    date
  }

  def operator(subway: RDD[((String, String), Int)], sc: SparkContext, sqlContext: SQLContext, id: String, date: String, year: Int, month: Int, day: Int): Unit = {

    // Every call collects the whole direction-count RDD to the driver and broadcasts it, so the
    // map built below holds every date, not only this one.
    val od: Broadcast[Array[((String, String), Int)]] = sc.broadcast(subway.collect())

    //创建一个映射集(key,value)->(日期,出入站类型),value->人流统计数量
    def createMapset(od: Broadcast[Array[((String, String), Int)]]): Map[(String, String), Int] = {
      val id_flow = Map[(String, String), Int]()
      for (line <- od.value) {
        id_flow.put(line._1, line._2)
      }
      id_flow
    }

    val id_flow = createMapset(od)

    //获取进站量
    def getInflow(date: String): Int = {
      try {
        // Map.apply throws NoSuchElementException for a missing key; catching it makes a date with
        // no entry records count as 0.
        return id_flow.apply((date, "21"))
      } catch {
        case t: NoSuchElementException => {
          return 0
        }
      }
    }

    //获取出站量
    def getOutflow(date: String): Int = {
      try {
        // Same fallback as getInflow: a date with no exit records yields 0.
        return id_flow.apply((date, "22"))
      } catch {
        case t: NoSuchElementException => {
          return 0
        }
      }
    }

    //读取PostgreSQL数据库中数据
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro"))
      .option("dbtable", "metro_monthly_flow")
      .option("user", "gps")
      .option("password", "PASSWORD_PLACEHOLDER")
      .load()
    oldDF.registerTempTable("oldDF_table")

    val user = "gps"
    val password = "PASSWORD_PLACEHOLDER"
    val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)
    // month_table keeps only the target month's rows; the per-column queries below read from it.
    val date_to_month = sqlContext.sql("select * from oldDF_table where month=" + month + " and year=" + year)
    date_to_month.registerTempTable("month_table")

    //提取月流量表中本月的数据

    val month_id = sqlContext.sql("select id from oldDF_table where year=" + year + " and month=" + month).collect().map(r => r.getString(0))
    //获取月流量表中本月最新数据是基于本月哪天的
    val month_day = sqlContext.sql("select source_day from oldDF_table where year=" + year + " and month=" + month).collect().map(r => r.getInt(0))

    //当月流量表中无本月数据时插入新的数据
    if (month_id.isEmpty) {
      // Row id is the yyyy-MM prefix of the date, so 2017-03-05 gives 2017-03. The average uses
      // integer division by the day of month, so 300 entries and 200 exits on day 5 give 100.
      DAOUtil.executeUpdate(url, pro, "insert into metro_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,month,out_flow,total_flow,year,source_day,date) values (?,?,?,?,?,?,?,?,?,?,?)",
        id.substring(0, 7), getNowTime(), getNowTime(), (getInflow(date) + getOutflow(date)) / day, getInflow(date), month, getOutflow(date), getInflow(date) + getOutflow(date), year, day, date)

    }
    else {
      // Only the first row found for the month is used.
      val former_id = month_id.head
      val former_day = month_day.head
      val now_day = day
      val in_flow = sqlContext.sql("select in_flow from month_table where id=\'" + former_id + "\'").collect().map(r => r.get(0).toString.toInt).head
      val out_flow = sqlContext.sql("select out_flow from month_table where id=\'" + former_id + "\'").collect().map(r => r.get(0).toString.toInt).head
      val total_flow = sqlContext.sql("select total_flow from month_table where id=\'" + former_id + "\'").collect().map(r => r.get(0).toString.toInt).head
      // If the stored row is based on a later day, source_day and date are kept and the new total
      // is averaged over that stored day. For example, stored day 15 and new day 10 divide by 15.
      if (former_day > now_day) {
        DAOUtil.executeUpdate(url, pro, "update metro_monthly_flow set " + "in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?,modify_date=? where id=?", in_flow + getInflow(date),
          out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date), (total_flow + getInflow(date) + getOutflow(date)) / former_day, getNowTime(), former_id)
      }
      else {
        // Otherwise this date becomes the row's source, so date and source_day move to it and the
        // total is averaged over the new day.
        DAOUtil.executeUpdate(url, pro, "update metro_monthly_flow set " + "in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?,date=?,source_day=?,modify_date=? where id=?", in_flow + getInflow(date),
          out_flow + getOutflow(date), total_flow + getInflow(date) + getOutflow(date), (total_flow + getInflow(date) + getOutflow(date)) / now_day, date, day, getNowTime(), former_id)
      }
    }
  }

  def main(args: Array[String]) {
    //初始化
    val conf = new SparkConf().setAppName("metro_monthly_flow_new")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    val fileRDD = sc.textFile(args(0))
    val subway = fileRDD //数据格式初步处理，生成RDD(日期，出入站类型)数组
      .map(x => {
      val s = x.split(",")
      // The part of field 4 before T, such as 2017-03-05, becomes the date key.
      val year_month_day = s(4).split("T")(0)
      // The match has no default case, so any other trade type in field 3 raises a MatchError in
      // the task.
      val tradeType = s(3) match {
        case "地铁出站" => "22"
        case "地铁入站" => "21"
      }
      ((year_month_day, tradeType), 1)
    })

      .reduceByKey((x, y) => x + y)
    val subway_id = fileRDD //数据格式初步处理，生成RDD（日期,交易量）数组
      .map(x => {
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      (year_month_day, 1)
    }).reduceByKey((x, y) => x + y)

    subway_id.collect.foreach { y => {
      val id = y._1
      val date = id
      // These substring offsets assume the yyyy-MM-dd layout taken from field 4.
      val year = date.substring(0, 4).toInt
      val month = (date.substring(5, 7)).toInt
      val day = (date.substring(8, 10)).toInt
      operator(subway, sc, sqlContext, id, date, year, month, day)
    }
    }
    sc.stop
  }

}
