/*
 * Counts the records of a comma-separated text file per day, then folds each day's count into a
 * monthly flow table over JDBC. main groups lines by the date part of their fifth field and calls
 * operator once for each day. operator receives the whole (day, count) RDD every time, so it
 * collects and broadcasts it and reloads the table on each call. If the table has no row for the
 * day's year and month, operator inserts one; otherwise it adds the day's count to the stored
 * total. The average is the total divided by a day number using integer division.
 */
package cn.dalnodex.bus

import java.sql.Timestamp
import java.util.Properties

import cn.dalnodex.java.DAOUtil
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext

import scala.collection.mutable

/**
  * 按天统计公交流量并汇总到月流量表
  */
object bus_monthly_flow_new {

  //获取当前系统时间的方法
  def getNowTime(): Timestamp = {
    // Formatting and then reparsing the time drops the milliseconds, because the pattern stops at
    // seconds.
    val now = new java.util.Date()
    val time = now.getTime
    val format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val t = new java.sql.Timestamp(d.getTime)
    return t
  }

  //RDD操作
  def operator(bus: RDD[(String, Int)], sc: SparkContext, sqlContext: SQLContext,id:String,date:String,year:Int,month:Int,day:Int): Unit = {

    //广播出去
    val od = sc.broadcast(bus.collect())

    //将广播的 (日期, 流量) 数据放入可变Map
    def createMapset() = {
      // Keys are distinct because bus comes out of reduceByKey, so put never overwrites an earlier
      // day.
      val idFlow = mutable.Map[String, Int]()
      for (line <- od.value) {
        idFlow.put(line._1, line._2)
      }
      idFlow
    }

    val idFlow = createMapset()

    //取某天的流量，没有该天数据时为0
    def getTotalflow(date: String) = {
      // The Map's apply throws NoSuchElementException for a day it does not hold, and that case
      // yields 0.
      try
        idFlow(date)
      catch {
        case e: NoSuchElementException =>
          0
      }
    }

    //从数据库中读取原有数据
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://203.0.113.10:5432/bus_platform"))
      .option("dbtable", "bus_monthly_flow")
      .option("user", "bus_user")
      .option("password", "<password>").load()
    oldDF.registerTempTable("oldDF_table")

    //通过JDBC插入数据和更新数
    val user = "bus_user"
    val password = "<password>"
    val url = sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://203.0.113.10:5432/bus_platform")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)

    //获取数据库中当月的数据
    val date_to_month = sqlContext.sql("select * from oldDF_table where month=" + month + " and year=" + year)
    date_to_month.registerTempTable("month_table")

    //获取数据库表oldDF_table中id和source_day（原始数据天数）
    val month_id = sqlContext.sql("select id from oldDF_table where year=" + year + " and month=" + month).collect().map(row => row.getString(0))
    val month_day = sqlContext.sql("select source_day from oldDF_table where year=" + year + " and month=" + month).collect().map(row => row.getInt(0))

    //判断当月数据是否存在，不存在则插入，存在则更新
    if (month_id.isEmpty) {
      //DAOUtil工具类实现向数据库表中插入数据
      DAOUtil.executeUpdate(url, pro, "insert into bus_monthly_flow (id,create_date,modify_date,avg_flow,date,month,total_flow,year,source_day) values" +
        " (?,?,?,?,?,?,?,?,?)", id.substring(0,7), getNowTime(), getNowTime(), getTotalflow(date) / day, date,
        month, getTotalflow(date), year, day)
    } else {
      // Only the first row found for the month is used, paired with the first source_day.
      val former_id = month_id(0)
      val former_day = month_day(0)
      val now_day = day

      //当月已有的总流量，在此基础上累加
      val total_flow = sqlContext.sql("select total_flow from month_table where id='" + former_id + "'").collect().map(row => row.get(0).toString.toInt).head

      //DAOUtil工具类更新数据库表中数据
      if (former_day > now_day) //已有数据天数更大时只更新流量，不更新日期和天数
        // With a stored total of 1200, a day count of 300, source_day 10 and day 5, total_flow
        // becomes 1500 and avg_flow becomes 150; date and source_day stay unchanged.
        DAOUtil.executeUpdate(url, pro, "update bus_monthly_flow set total_flow=?,avg_flow=?,modify_date=? where id=?", total_flow + getTotalflow(date), (total_flow + getTotalflow(date)) / former_day, getNowTime(), former_id)
      else
        // With the same totals and day 12, avg_flow becomes 1500 / 12 = 125, and date and
        // source_day move to this day.
        DAOUtil.executeUpdate(url, pro, "update bus_monthly_flow set total_flow=?,avg_flow=?,date=?,source_day=?,modify_date=? where id=?", total_flow + getTotalflow(date), (total_flow + getTotalflow(date)) / now_day, date, day, getNowTime(), former_id)
    }
  }

  //主函数入口
  def main(args: Array[String]): Unit = {

    //配置Spark
    val conf = new SparkConf().setAppName("bus_monthly_flow_new")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)

    //读取输入路径下的文件
    val fileRDD = sc.textFile(args(0))

    //运行reduceByKey
    //按日合并数据
    val bus = fileRDD.map(x => {
      // Field 4 must hold an ISO-style timestamp, and the text before "T" becomes the yyyy-MM-dd
      // key.
      val s = x.split(",")
      //获取到年月日
      val year_month_day = s(4).split("T")(0)
      (year_month_day, 1)
    }).reduceByKey(_ + _)

    bus.collect().foreach(y=>{
      val id = y._1
      val date = id
      // Fixed offsets read yyyy-MM-dd: characters 0-4 are the year, 5-7 the month and 8-10 the
      // day.
      val year = date.substring(0,4).toInt
      val month = date.substring(5,7).toInt
      val day = date.substring(8,10).toInt
      //调用RDD处理方法
      operator(bus, sc, sqlContext,id,date,year,month,day)
    })

    // The context is stopped only after every day has been written.
    sc.stop()
  }
}
