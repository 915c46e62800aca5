/*
 * Counts records per calendar date from an input file and folds each date's count into the
 * bus_monthly_flow table. Each row there is keyed by a yyyy-MM-dd id and holds the month-to-date
 * total_flow and avg_flow, which is the total divided by the day of the month. main aggregates the
 * counts with Spark and calls operator once per date. operator rereads that month's rows over
 * JDBC, updates or inserts the date's row, then adds the same count to every later day of the
 * month.
 */
package cn.dalnodex.bus

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._

import scala.collection.mutable

object bus_monthly_flow {

  //以参数方式执行更新语句
  private def executeUpdate(url: String, pro: Properties, sql: String, params: Any*): Unit =
    // The : _* expansion passes the bound parameters to DAOUtil as separate positional values, not
    // as one Seq.
    DAOUtil.executeUpdate(url, pro, sql, params: _*)

  //获取当前时间
  def getNowTime(): Timestamp = {
    val now_time = new Date()
    val time = now_time.getTime() //获取时间戳（毫秒为单位）
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Formatting and parsing back drops the milliseconds, so 10:15:30.789 becomes 10:15:30.000.
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val date = new Timestamp(d.getTime)
    return date
  }

  /** 统计客流量
    * @param bus 收费客流
    */
  def operator(bus: org.apache.spark.rdd.RDD[(String, Int)], sc: SparkContext, sqlContext: SQLContext, id: String, date: String, year: Int, month: Int, day: String) = {

    //将免费的客流量转化为键值对形式
    def createMapset(od: Broadcast[Array[(String, Int)]]): mutable.Map[String, Int] = {
      // Keys are yyyy-MM-dd dates, already unique after reduceByKey.
      val id_flow = mutable.Map[String,Int]()
      for(line <- od.value){
        id_flow.put(line._1,line._2)
      }
      return id_flow
    }

    //获取当天的免费客流
    def getTotalflow(date: String, Map:mutable.Map[String,Int]):Int = {
      // A date absent from the map counts as zero instead of throwing.
      try{
        Map(date)
      }
      catch {
        case ex: java.util.NoSuchElementException => {
          return 0
        }
      }
    }

    //将收费客流转换为广播变量
    val od = sc.broadcast(bus.collect())
    //免费客流的键值对
    val mapset = createMapset(od)

    //读取数据库的数据
    val oldDF = sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://192.168.40.113:5432/bus_platform"))
      .option("dbtable", "bus_monthly_flow")
      .option("user", "db_user")
      .option("password", "<password>").load()
    import sqlContext.implicits._

    oldDF.registerTempTable("oldDF_table")
    val user = "db_user"
    val password = "<password>"
    val url = sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://192.168.40.113:5432/bus_platform")
    val pro = new Properties()
    pro.setProperty("user",user)
    pro.setProperty("password",password)

    // Neither DataFrame is cached, so every collect below runs a fresh JDBC query.
    val date_to_month = sqlContext.sql("select * from oldDF_table where month=" + month +" and" +" year=" + year)
    date_to_month.registerTempTable("month_table")
    // Spark's substring is one-based, so position 9 with length 2 picks the dd of a yyyy-MM-dd id,
    // compared as text with day, e.g. '05'.
    val date_in_month = date_to_month.select(substring($"id",9,2)).collect().map(_.getString(0))
    if(date_in_month.contains(day)){
      // The date already has a row: add the count and recompute the average with integer division,
      // e.g. a stored 1000 plus 200 on day 05 gives 1200 and 240.
      val total_flow = date_to_month.filter($"id" === id).select("total_flow").collect().map(_.get(0).toString.toInt).head
      executeUpdate(url,pro,"update bus_monthly_flow set total_flow=?,avg_flow=? where id=?",
        total_flow+getTotalflow(date,mapset),(total_flow+getTotalflow(date,mapset))/day.toInt,id)
      //更新大于day的部分
      val greater_id = sqlContext.sql("select id from month_table where substring(id,9,2)>" + day).collect().map(_.getString(0))
      if(greater_id.nonEmpty){
        greater_id.foreach(i =>{
          // Later rows hold cumulative totals, so each gets the same count added and is divided by
          // its own day, taken from zero-based characters 8 to 10 of its id.
          val greater_day = i.substring(8,10).toInt
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          executeUpdate(url,pro,"update bus_monthly_flow set total_flow=?,avg_flow=? where id=?",
            total_flow+getTotalflow(date,mapset),(total_flow+getTotalflow(date,mapset))/greater_day,i)
        })
      }

    }
    else{
      val smaller = sqlContext.sql("select * from month_table where substring(id,9,2)<" + day)
      smaller.registerTempTable("smaller_table")

      //本月插入的第一条数据
      val smaller_id = sqlContext.sql("select id from month_table where substring(id,9,2)<" + day).collect().map(_.getString(0))
      // No earlier day this month, so the count alone starts the total.
      if(smaller_id.isEmpty){
        executeUpdate(url,pro,"insert into bus_monthly_flow " +
          "(id,create_date,modify_date,avg_flow,date,month,total_flow,year) values "+
          "(?,?,?,?,?,?,?,?)",
          id,getNowTime(),getNowTime(),getTotalflow(date,mapset)/day.toInt,date,month,getTotalflow(date,mapset),year)
      }
      else{
        // The cast makes days compare as numbers when finding the latest earlier day, whose total
        // becomes the base for the new row.
        val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(_.getInt(0)).head
        val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)=" + smaller_max_day).collect().map(_.getString(0)).head
        val total_flow = smaller.filter($"id" === smaller_max_id).select("total_flow").collect().map(_.get(0).toString.toInt).head
        executeUpdate(url,pro,"insert into bus_monthly_flow " +
          "(id,create_date,modify_date,avg_flow,date,month,total_flow,year) values "+
          "(?,?,?,?,?,?,?,?)",
          id,getNowTime(),getNowTime(),(getTotalflow(date,mapset)+total_flow)/day.toInt,date,month,getTotalflow(date,mapset)+total_flow,year)
      }

      //更新大于day的部分
      val greater_id = sqlContext.sql("select id from month_table where substring(id,9,2)>" + day).collect().map(_.getString(0))
      // Same forward propagation as the other branch; the inserted row is not included because its
      // day is not greater than day.
      if(greater_id.nonEmpty){
        greater_id.foreach(i =>{
          val greater_day = i.substring(8,10).toInt
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          executeUpdate(url,pro,"update bus_monthly_flow set total_flow=?,avg_flow=? where id=?",
            total_flow+getTotalflow(date,mapset),(total_flow+getTotalflow(date,mapset))/greater_day,i)
        })
      }

    }
  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("bus_monthly_flow")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    val fileRDD = sc.textFile("/datum/szt/bus/" + args(0))
    val bus = fileRDD.map(x => {
      val s = x.split(",")
      // Field 4 holds a timestamp; the part before T becomes the date key, and each line counts
      // once.
      val year_month_day = s(4).split("T")(0)
      (year_month_day, 1)
    }).reduceByKey(_ + _)
    // Dates are handled one at a time on the driver, and year, month and day are cut from fixed
    // positions, so the key must be yyyy-MM-dd.
    bus.collect().foreach(y => {
      val id = y._1
      val date = id
      val year = date.substring(0,4).toInt
      val month = date.substring(5,7).toInt
      val day = date.substring(8,10)
      operator(bus,sc,sqlContext,id,date,year,month,day)
    })
    sc.stop()
  }
}
