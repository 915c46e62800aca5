/*
 * Counts input records per day and company, then keeps one row per company and month in the
 * company_monthly_flow table up to date. main splits each CSV line, takes the date part of field 4
 * and the company from field 5, and reduces the pairs to daily counts. It then collects them on
 * the driver and calls operator for each (date, company) key in turn. operator reads the table
 * over JDBC and looks for a row with the same year, month and company. It either inserts a new row
 * or adds the day's count to the stored total and recomputes the average, building each SQL
 * statement as a string with text values passed through sqlLiteral.
 */
package cn.dalnodex.bus

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Date, Properties, Random}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions.col
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.rdd.RDD

import scala.collection.mutable

object company_monthly_flow_new {

  //获取当前时间(精确到秒)
  def getNowTime(): Timestamp = {
    val time = new Date().getTime
    // Formatting and reparsing at second precision drops the milliseconds, e.g. 10:15:30.789
    // becomes 10:15:30.000; the result fills create_date and modify_date.
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val date: Date = format.parse(string_time)
    new Timestamp(date.getTime)
  }

  //生成 SQL 字符串字面量(单引号加倍)
  private def sqlLiteral(value: Any): String = {
    "'" + String.valueOf(value).replace("'", "''") + "'"
  }

  /**
   * Handles one (date, company) key. Its daily count comes from the whole bus RDD via flowMap, and
   * the caller splits year, month and day from date. day also serves as the count of days covered
   * and is the divisor for avg_flow.
   */
  def operator(bus: RDD[((String, String), Int)], sc: SparkContext, sqlContext: SQLContext, id: (String, String), date: String, company_name: String, year: Int, month: Int, day: Int): Unit = {

    /**
      * 创建 map集合
      * @param od bus广播变量
      * @return 车企总车流量map集合 k:(date, company_name) v:总车流量
      */
    def createMapset(od: Broadcast[Array[((String, String), Int)]]): (mutable.Map[(String, String), Int]) = {
      // Later puts with an equal key would overwrite earlier ones, but reduceByKey in main leaves
      // one entry per key.
      val idFlow = scala.collection.mutable.Map[(String, String), Int]()
      for (line <- od.value) {
        idFlow.put(line._1, line._2)
      }
      return idFlow
    }

    /**
      * 车企流量
      * @param date 日期:年-月-日
      * @param company_name 车企名称
      * @param map map集合
      * @return 车企车流量, 不存在时为 0
      */
    def getTotalflow(date: String, company_name: String, map: scala.collection.mutable.Map[(String, String), Int]): Int = {
      try {
        // apply with two arguments is auto-tupled into the (date, company_name) key; a missing key
        // throws NoSuchElementException, which yields 0 instead.
        map.apply(date, company_name)
      } catch {
        case ex: java.util.NoSuchElementException => {
          return 0
        }
      }
    }

    val pro = new Properties()
    // The JDBC URL can be overridden by the bus_platform.url system property; these properties
    // serve the DAOUtil updates below, while the read repeats the settings inline.
    val url = sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://203.0.113.10:5432/bus_platform")
    val user = "db_user"
    val password = "<password>"

    pro.setProperty("user", user)
    pro.setProperty("password", password)

    // Collects the whole daily-count RDD to the driver and broadcasts it; this happens on each
    // call of operator.
    val od = sc.broadcast(bus.collect())

    //创建map集合
    val flowMap = createMapset(od)

    //读取数据库表 company_monthly_flow, 注册为临时表 oldDF_table
    val oldDF = sqlContext.read.format("jdbc").option("url", sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://203.0.113.10:5432/bus_platform")).option("dbtable", "company_monthly_flow").option("user", "db_user").option("password", "<password>").load()
    oldDF.registerTempTable("oldDF_table")

    //从数据库中 选择 月份和公司名 和 此条记录相同的行
    val date_to_month = oldDF.filter(col("year") === year && col("month") === month && col("company_name") === company_name)
    date_to_month.registerTempTable("month_companyName_table")

    //获取 查询结果的 id
    val month_id = date_to_month.select("id").collect().map(t => t.getString(0))

    //获取 查询结果的 source_day(总数据天数)
    val month_day = date_to_month.select("source_day").collect().map(t => t.getInt(0))

    //如果数据库中不存在相同的 year month company_name 那么在 company_monthly_flow 表中添加此条记录
    if (month_id.isEmpty) {
      //生成行id: 年-月 + 车流量 + 随机数
      val newId = Array(id._1.substring(0, 7), getTotalflow(date, company_name, flowMap), new Random().nextInt(100000)).mkString("")
      //向数据库添加 一行记录 总车流量=此日的 平均车流量=此日的/天数
      DAOUtil.executeUpdate(url, pro, "insert into company_monthly_flow (id,create_date,modify_date,avg_flow,company_id,company_name,date,month,total_flow,year,source_day) values ("
        + sqlLiteral(newId) + "," + sqlLiteral(getNowTime()) + "," + sqlLiteral(getNowTime()) + "," + getTotalflow(date, company_name, flowMap) / day + ",''," + sqlLiteral(company_name) + "," + sqlLiteral(date) + "," + month + "," + getTotalflow(date, company_name, flowMap) + "," + year + "," + day + ")")
    } else {
      //获取查询行的id
      val former_id = month_id.head
      //获取查询行的 总数据天数
      val former_day = month_day.head
      //获取当前的 总数据天数
      val now_day = day
      //获取查询行的 总车流量
      val total_flow = date_to_month.filter(col("id") === former_id).select("total_flow").collect().map(t => t.get(0).toString.toInt).head
      //根据天数变化, 更新数据库中行(update)数据(更新总流量, 平均流量, 数据天数, 记录变更时间)
      if (former_day > now_day) {
        // If the stored row covers more days than the current day number, only total and average
        // change, averaging over the stored day count: stored total 300, day count 12 and a daily
        // count of 50 give total 350 and avg 350/12 = 29 by integer division.
        DAOUtil.executeUpdate(url, pro, "update company_monthly_flow set total_flow=" + (total_flow + getTotalflow(date, company_name, flowMap)) + "," +
          "avg_flow=" + (total_flow + getTotalflow(date, company_name, flowMap)) / former_day + "," +
          "modify_date=" + sqlLiteral(getNowTime()) +
          " where id=" + sqlLiteral(former_id))
      } else {
        // Otherwise the current day becomes the new day count and date: stored total 300 plus a
        // daily count of 50 on day 15 gives total 350, avg 350/15 = 23, source_day 15.
        DAOUtil.executeUpdate(url, pro, "update company_monthly_flow set total_flow=" + (total_flow + getTotalflow(date, company_name, flowMap)) + "," +
          "avg_flow=" + (total_flow + getTotalflow(date, company_name, flowMap)) / now_day + "," +
          "date=" + sqlLiteral(date) +
          ",source_day=" + day + "," +
          "modify_date=" + sqlLiteral(getNowTime()) +
          " where id=" + sqlLiteral(former_id))
      }
    }
  }
  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("company_monthly_flow_new")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)

    // 读取输入文件
    val fileRDD = sc.textFile(args(0))

    // 获取 年-月-日 和 公司名称
    val bus = fileRDD.map(x => {
      val s = x.split(",")
      // Keeps the part of field 4 before 'T', so a value like yyyy-MM-ddTHH:mm:ss yields
      // yyyy-MM-dd; lines with fewer than six fields throw ArrayIndexOutOfBoundsException.
      val year_month_day = s(4).split("T")(0)
      val company_name = s(5)
      ((year_month_day, company_name), 1)
    }).reduceByKey(_ + _)

    //遍历 每个公司 每天的车流量
    bus.collect().foreach(y => {
      //获取 日期和公司名
      val id = y._1
      val date = y._1._1

      //获取 公司名
      val company_name = y._1._2

      //获取 年 月 日
      val year = date.substring(0, 4).toInt
      // Fixed offsets assume the yyyy-MM-dd form: characters 0-3 hold the year, 5-6 the month and
      // 8-9 the day.
      val month = date.substring(5, 7).toInt
      val day = date.substring(8, 10).toInt
      // Runs on the driver one key after another, so each call rereads the table after the
      // previous call's update.
      operator(bus, sc, sqlContext, id, date, company_name, year, month, day)
    })
    // Stops Spark only after every key has been processed.
    sc.stop()
  }
}
