/*
 * Rolls daily subway tap counts into month-to-date rows of the line_monthly_flow table, one row
 * per line per day. main parses CSV records into counts keyed by (date, trade type, line id) and
 * calls operator once for each (date, line) pair. operator reads that month's rows for the line
 * over JDBC and updates the day's row, or inserts it seeded from the nearest earlier day. It then
 * adds the same day's flow to every later-day row, so each row always holds a running total. All
 * writes go through runUpdate, one connection per statement.
 */
package cn.dalnodex.day5

import java.sql.{DriverManager, Timestamp}
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import cn.dalnodex.java.DAOUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.functions._

object line_monthly {
  /**
   * Formatting to "yyyy-MM-dd HH:mm:ss" and parsing back drops the milliseconds, so the result is
   * the current time truncated to whole seconds in the default time zone.
   */
  def getNowTime(): Timestamp = {
    val time = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val date = format.parse(string_time)
    val nowtime = new Timestamp(date.getTime)
    nowtime
  }

  /**
   * Opens a new JDBC connection for every statement and binds params in order to placeholders 1..n
   * with setObject, so their count and order must match the SQL. The statement and then the
   * connection are closed even when executeUpdate throws.
   */
  private def runUpdate(url: String, pro: Properties, sql: String, params: Any*): Unit = {
    val conn = DriverManager.getConnection(url, pro)
    try {
      val ps = conn.prepareStatement(sql)
      try {
        for ((p, i) <- params.zipWithIndex) ps.setObject(i + 1, p)
        ps.executeUpdate()
      } finally ps.close()
    } finally conn.close()
  }

  /**
   * Row ids are the date string followed by the line id, as "yyyy-MM-dd" + "268", so characters
   * 9–10 (1-based) are the two-digit day. Because rows are cumulative within a month, a day's flow
   * is written into its own row and into every later-day row.
   */
  def operator(subway: RDD[((String, String, String), Int)],sc:SparkContext,sqlContext:SQLContext,
               id:(String,String),date:String,lineId:String,year:Int,month:Int,day:String): Unit ={
    import sqlContext.implicits._
    // The whole count RDD is collected to the driver on each call and copied into flowMap for key
    // lookups.
    val od = sc.broadcast(subway.collect())
    // flow count keyed by (date, trade type, line id)
    def createMapset():scala.collection.mutable.Map[(String,String,String),Int]= {
      val id_flow = scala.collection.mutable.Map[(String,String,String),Int]()
      for(line <- od.value){
        val key = line._1
        val value = line._2
        id_flow.put(key,value)
      }
      return id_flow
    }

    val flowMap = createMapset()

    // trade type "21" is an entry, missing keys count as zero
    def getInflow(date:String,lineId:String): Int ={
      try{
        return flowMap((date,"21",lineId))
      }catch {
        case ex:java.util.NoSuchElementException=>{
          return 0
        }
      }
    }

    // trade type "22" is an exit, missing keys count as zero
    def getOutflow(date:String,lineId:String): Int ={
      try{
        return flowMap((date,"22",lineId))
      }catch {
        case ex:java.util.NoSuchElementException=>{
          return 0
        }
      }
    }

    val oldDF = sqlContext.read.format("jdbc").option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")).option("dbtable", "line_monthly_flow").option("user", "db_user").option("password", "PASSWORD_PLACEHOLDER").load()
    oldDF.registerTempTable("oldDF_table")
    val date_to_month = sqlContext.sql("select * from oldDF_table where month="+month+" and year="+year+" and line_id="+lineId)
    date_to_month.registerTempTable("month_lineid_table")

    // Two-digit day strings of the rows already stored for this line and month; these decide
    // between update and insert.
    val date_in_month= date_to_month.select(substring($"id",9,2)).collect().map(_.getString(0))
    val user ="db_user"
    val password = "PASSWORD_PLACEHOLDER"
    val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")
    val pro = new Properties()
    pro.setProperty("user", user)
    pro.setProperty("password", password)
    // Today's row exists: add today's counts to its stored totals.
    if (date_in_month.contains(day)){
      val in_flow = date_to_month.filter($"id" === Array(id._1,id._2).mkString("")).select("in_flow").collect().map(_.get(0).toString.toInt).head
      val out_flow = date_to_month.filter($"id" === Array(id._1,id._2).mkString("")).select("out_flow").collect().map(_.get(0).toString.toInt).head
      val total_flow = date_to_month.filter($"id" === Array(id._1,id._2).mkString("")).select("total_flow").collect().map(_.get(0).toString.toInt).head
      val updateSQL = "update line_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?" +
        " where id=?"
      // The average is the new cumulative total divided by the day number, using integer division.
      // Example: stored total 1000, in 300, out 280 on day "03" gives 1580/3 = 526.
      runUpdate(url,pro,updateSQL,in_flow+getInflow(date,lineId),out_flow+getOutflow(date,lineId),
        total_flow+getInflow(date,lineId)+getOutflow(date,lineId),(total_flow+getInflow(date,lineId)+getOutflow(date,lineId))/day.toInt,
        Array(id._1,id._2).mkString(""))
      // Days are zero-padded two-digit strings, so string > orders them like numbers. Each later
      // row gets today's counts added, and its average is recomputed with its own day number.
      val greater_id = date_to_month.filter(substring($"id",9,2) > day).select("id").collect().map(_.getString(0))
      if (!greater_id.isEmpty){
        for(i <-greater_id){
          val greater_day = i.substring(8,10).toInt
          val in_flow = date_to_month.filter($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.filter($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          val update_greater = "update line_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?" +
            " where id=?"
          runUpdate(url,pro,update_greater,in_flow+getInflow(date,lineId),out_flow+getOutflow(date,lineId),
            total_flow+getInflow(date,lineId)+getOutflow(date,lineId),(total_flow+getInflow(date,lineId)+getOutflow(date,lineId))/greater_day,
            i)
        }
      }
    }else{
      // No row for today yet, so the month-to-date totals come from the latest earlier day, if
      // any.
      val smaller = date_to_month.filter(substring($"id",9,2) < day)
      smaller.registerTempTable("smaller_table")
      val smaller_id = date_to_month.filter(substring($"id",9,2) < day).select("id").collect().map(_.getString(0))

      // No earlier day in this month for this line: the new row holds only today's flow.
      if (smaller_id.isEmpty){
        val insertSQL = "insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,line_id,month,out_flow,total_flow,year)" +
          " values (?,?,?,?,?,?,?,?,?,?)"
        runUpdate(url,pro,insertSQL,Array(id._1,id._2).mkString(""),getNowTime(),getNowTime(),(getInflow(date,lineId)+getOutflow(date,lineId))/day.toInt,
          getInflow(date,lineId),lineId.toInt,month,getOutflow(date,lineId),getInflow(date,lineId)+getOutflow(date,lineId),year)
      }else{
        // Finds the highest earlier day number and then its row id. Its totals are the cumulative
        // base for today.
        val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(_.getInt(0)).head
        val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)="+smaller_max_day).collect().map(_.getString(0)).head
        val in_flow = smaller.filter($"id" === smaller_max_id).select("in_flow").collect().map(_.get(0).toString.toInt).head
        val out_flow = smaller.filter($"id" === smaller_max_id).select("out_flow").collect().map(_.get(0).toString.toInt).head
        val total_flow = smaller.filter($"id" === smaller_max_id).select("total_flow").collect().map(_.get(0).toString.toInt).head
        val insertSQL = "insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,line_id,month,out_flow,total_flow,year)" +
          " values (?,?,?,?,?,?,?,?,?,?)"
        // Today's row stores the earlier cumulative counts plus today's entries and exits, with
        // the average over today's day number.
        runUpdate(url,pro,insertSQL,Array(id._1,id._2).mkString(""),getNowTime(),getNowTime(),(getInflow(date,lineId)+getOutflow(date,lineId)+total_flow)/day.toInt,
          getInflow(date,lineId)+in_flow,lineId.toInt,month,getOutflow(date,lineId)+out_flow,getInflow(date,lineId)+getOutflow(date,lineId)+total_flow,year)
      }
      // Later days already recorded also get today's flow added, the same as in the update branch.
      val greater_id = date_to_month.filter(substring($"id",9,2) > day).select("id").collect().map(_.getString(0))
      if (!greater_id.isEmpty){
        for(i <-greater_id){
          val greater_day = i.substring(8,10).toInt
          val in_flow = date_to_month.filter($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
          val out_flow = date_to_month.filter($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
          val total_flow = date_to_month.filter($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
          val update_greater = "update line_monthly_flow set in_flow=?,out_flow=?,total_flow=?,daily_avg_flow=?" +
            " where id=?"
          runUpdate(url,pro,update_greater,in_flow+getInflow(date,lineId),out_flow+getOutflow(date,lineId),
            total_flow+getInflow(date,lineId)+getOutflow(date,lineId),(total_flow+getInflow(date,lineId)+getOutflow(date,lineId))/greater_day,
            i)
        }
      }

    }
  }

  def main(args: Array[String]): Unit = {

    // Runs with a single local master, so all the driver-side loops and collects below run in one
    // process.
    val conf = new  SparkConf().setAppName("line_monthly").setMaster("local")
    val sc= new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    import sqlContext.implicits._

    val fileRDD = sc.textFile(sys.props.getOrElse("input", "D:\\scala_mycode\\subway\\20170503"))
    // Field 3 is the trade label, field 4 an ISO-style timestamp whose part before "T" is the
    // date, and field 5 the line name. Each record counts 1 toward its (date, type, line) key. A
    // trade label or line name not listed in the matches throws a MatchError and fails the job.
    val subway = fileRDD.map{x=>
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      val tradeType = s(3) match{
        case "地铁出站" => "22"
        case "地铁入站" => "21"
      }
      val lineId = s(5) match{
        case "地铁一号线" => "268"
        case "地铁二号线" => "260"
        case "地铁三号线" => "261"
        case "地铁四号线" => "262"
        case "地铁五号线" => "263"
        case "地铁七号线" => "265"
        case "地铁九号线" => "267"
        case "地铁十一号线" => "241"
      }
      ((year_month_day,tradeType,lineId),1)
    }.reduceByKey(_+_)

    // Same parsing without the trade type; only the keys are used, to get each distinct (date,
    // line) pair.
    val subway_id = fileRDD.map{x=>
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      val lineId = s(5) match{
        case "地铁一号线" => "268"
        case "地铁二号线" => "260"
        case "地铁三号线" => "261"
        case "地铁四号线" => "262"
        case "地铁五号线" => "263"
        case "地铁七号线" => "265"
        case "地铁九号线" => "267"
        case "地铁十一号线" => "241"
      }
      ((year_month_day,lineId),1)
    }.reduceByKey(_+_)

    // Pairs are handled one at a time on the driver. Each operator call reloads the table, so it
    // sees rows written by earlier calls.
    for(y<-subway_id.collect()){
      val id = y._1
      val date = id._1
      val lineId = id._2
      val year = date.substring(0,4).toInt
      val month = date.substring(5,7).toInt
      val day = date.substring(8,10)
      operator(subway,sc,sqlContext,id,date,lineId,year,month,day)

    }

    sc.stop()

  }
}
