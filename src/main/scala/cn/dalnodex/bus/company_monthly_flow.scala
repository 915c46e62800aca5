/*
 * Counts passenger records per (date, company) in a comma-separated text file and folds each daily
 * count into the company_monthly_flow table as a month-to-date running total. main builds the
 * daily counts and calls operator once per key. operator reads the table over JDBC and keeps the
 * rows of the same year, month and company. It then updates that day's row, or inserts it with the
 * total carried on from the latest earlier day. In both cases it adds the day's count to every
 * later-day row of the month, and row ids start with the yyyy-MM-dd date, so characters 9–10 give
 * the day of month.
 */
package cn.dalnodex.bus

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{SQLContext, functions}
import org.apache.spark.{SparkContext, SparkConf}

import scala.collection.mutable

//按公司统计的月度客流量
object company_monthly_flow {


  /**
   * Formats the current time to whole seconds and parses it back, so the returned Timestamp has no
   * milliseconds; its string form is spliced into the insert statements.
   */
  def getNowTime(): Timestamp = {
    //获取当前系统时间
    val time: Long = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time: String = format.format(time)
    val d = format.parse(string_time)
    return new Timestamp(d.getTime)
  }

  /**
   * Merges one daily count into the table. The two parts of id are joined to form the row id, and
   * day is the two-digit day string whose integer value divides the running total to give
   * avg_flow.
   */
  def operator(bus: RDD[((String, String), Int)], sc: SparkContext, sqlContext : SQLContext, id :(String,String), date: String, company_name: String, year: Int, month:Int, day: String): Unit ={

    import sqlContext.implicits._

    // Each call collects and broadcasts the whole count set and rebuilds flowMap from it; only the
    // driver-side lookup below reads it.
    val od: Broadcast[Array[((String, String), Int)]] = sc.broadcast(bus.collect())

    def createMapset(): mutable.Map[(String, String), Int] ={
      val id_flow: mutable.Map[(String, String), Int] = mutable.Map[(String, String), Int]()
      for(line <- od.value){
        id_flow.put(line._1,line._2)
      }
      id_flow
    }

    val flowMap = createMapset()

    //获取OD_bus中线路的客流量
    def getTotalflow(date:String, company_name: String): Int = {
      var total_flow: Int = 0
      try{
        // A key missing from flowMap yields 0 instead of throwing, so the writes add nothing for
        // it.
        total_flow = flowMap((date,company_name))
      }catch{
        case ex: NoSuchElementException => {
          total_flow =0
        }
      }
      total_flow
    }

    //SQL字符串字面量中的单引号转义
    def escape(s: String): String = s.replace("'", "''")

    // The table is re-read on each call, so rows written by earlier calls in main's loop are seen
    // here; the bus_platform.url system property overrides the connection URL.
    val oldDF =  sqlContext.read.format("jdbc")
      .option("url", sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://192.168.40.113:5432/bus_platform")).option("dbtable", "company_monthly_flow").option("user", "gps").option("password","<db-password>").load()
    oldDF.registerTempTable("oldDF_table")
    val user = "gps"
    val password = "<db-password>"
    val url = sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://192.168.40.113:5432/bus_platform")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)
    //数据库中同年同月同线路的数据筛选
    val date_to_month = oldDF.filter($"year" === year && $"month" === month && $"company_name" === company_name)
    date_to_month.registerTempTable("month_companyName_table")
    //同年同月同线路数据中对应的日期
    val date_in_month = date_to_month.select(functions.substring($"id",9,2)).collect().map(_.getString(0))
    //判断当前这天的数据在数据库中是否存在，若存在做更新操作，若不存在则做插入操作
    if (date_in_month.contains(day)){
      //选择进行更新的那条记录的total_flow
      val total_flow = date_to_month.filter($"id" === Array(id._1, id._2).mkString("")).select("total_flow").collect().map(_.get(0).toString.toInt).head
      // The stored total_flow already covers the month so far, so the day's count is added to it
      // and avg_flow uses integer division: stored 3000, count 451, day "15" gives 3451 and 230.
      DAOUtil.executeUpdate(url, pro, "update company_monthly_flow set total_flow=" + (total_flow + getTotalflow(date, company_name)) + ",avg_flow=" + (total_flow + getTotalflow(date, company_name))/(day.toInt) + " where id="+ "'" + escape(Array(id._1, id._2).mkString("")) + "'" )
      //获取发生在该条记录之后的日期id
      val greater_id = sqlContext.sql("select id from month_companyName_table where substring(id,9,2)>" + day).collect().map(_.getString(0))
      if (greater_id.nonEmpty){
        for (i <- greater_id){
          // Characters 8–10 (0-based) of the id are its day of month, so each later row's average
          // is recomputed over its own day count.
          val greater_day = (i.substring(8,10)).toInt
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          DAOUtil.executeUpdate(url, pro, "update company_monthly_flow set total_flow=" + (total_flow + getTotalflow(date, company_name)) + ",avg_flow=" + (total_flow + getTotalflow(date, company_name))/greater_day + " where id="+ "'" + escape(i) + "'")
        }
      }
    }else{
      // Rows earlier in the month; the latest of them holds the running total the new row
      // continues.
      val smaller = sqlContext.sql("select * from month_companyName_table where substring(id,9,2)<" + day)
      smaller.registerTempTable("smaller_table")
      val smaller_id = sqlContext.sql("select id from month_companyName_table where substring(id,9,2)<" + day).collect().map(_.getString(0))
      // With no earlier day, the new row starts the month's total with the day's count alone, and
      // company_id is written empty.
      if (smaller_id.isEmpty){
        DAOUtil.executeUpdate(url, pro, "insert into company_monthly_flow (id,create_date,modify_date,avg_flow,company_id,company_name,date,month,total_flow,year) values " + "('" + escape(Array(id._1,id._2).mkString("")) + "','" + getNowTime + "'," + "'" + getNowTime + "'," + getTotalflow(date, company_name)/(day.toInt) + ",'','" + escape(company_name) + "','" + escape(date) + "'," + month + "," + getTotalflow(date, company_name) + "," + year + ")")
      }else{
        // The greatest earlier day is found numerically and its row chosen: earlier days 03 and 12
        // give 12, and that row's total_flow is carried on.
        val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(_.getInt(0)).head
        val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)=" + smaller_max_day).collect().map(_.getString(0)).head
        val total_flow = smaller.filter($"id" === smaller_max_id).select("total_flow").collect().map(_.get(0).toString.toInt).head
        // New total is the carried total plus the day's count: 3000 + 450 = 3450, and for day 15
        // avg_flow is 3450/15 = 230.
        DAOUtil.executeUpdate(url, pro, "insert into company_monthly_flow (id,create_date,modify_date,avg_flow,company_id,company_name,date,month,total_flow,year) values " + "('" + escape(Array(id._1,id._2).mkString("")) + "','" + getNowTime + "'," + "'" + getNowTime + "'," + (getTotalflow(date, company_name) + total_flow)/(day.toInt) + ",'','" + escape(company_name) + "','" + escape(date) + "'," + month + "," + (getTotalflow(date, company_name) + total_flow) + "," + year + ")")
      }

      // Inserting a day mid-month raises every later cumulative total by the same count.
      val greater_id = sqlContext.sql("select id from month_companyName_table where substring(id,9,2)>" + day).collect().map(_.getString(0))
      if(greater_id.nonEmpty){
        for (i <- greater_id){
          val greater_day = (i.substring(8,10)).toInt
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          DAOUtil.executeUpdate(url, pro, "update company_monthly_flow set total_flow=" + (total_flow + getTotalflow(date, company_name)) + ",avg_flow=" + (total_flow + getTotalflow(date, company_name))/greater_day + " where id="+ "'" + escape(i) + "'")
        }
      }
    }

  }

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("company_monthly_flow")
    val sc: SparkContext = new SparkContext(conf)

    val sqlContext = new SQLContext(sc)

    //读取文件
    val fileRDD = sc.textFile("/datum/szt/bus/" + args(0))

    //转换成RDD[((日期，线路名),1)]的二元组并统计(((年-月-日，线路名)，1))的个数
    val bus: RDD[((String, String), Int)] = fileRDD.map(x => {
      // Field 4 is a date-time cut at "T" to keep the date; field 5 is the company name.
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      val company_name = s(5)
      ((year_month_day, company_name), 1)
    }).reduceByKey(_ + _)

    //遍历相同key下的日客流
    //注意数据的转换
    bus.collect().foreach(y => {
      val id = y._1
      val date = id._1
      val company_name = id._2
      // date must be yyyy-MM-dd: year and month are parsed to ints, and day stays a two-character
      // string for the id comparisons.
      val year = date.substring(0,4).toInt
      val month = date.substring(5,7).toInt
      val day = date.substring(8,10)
      operator(bus, sc, sqlContext, id, date, company_name, year, month, day)
    })

    sc.stop()
  }

}
