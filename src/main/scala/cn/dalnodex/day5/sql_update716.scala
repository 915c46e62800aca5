/*
 * Counts subway entry and exit records per day and line from a comma-separated text file, then
 * folds those counts into the monthly rows of line_monthly_flow in PostgreSQL. The counts are
 * computed by Spark, collected, broadcast and copied into a lookup map that the two flow getters
 * read, with a missing key giving 0. The existing table is read through JDBC into a temp table
 * that operator queries to decide, per day and line, whether to update an existing row or insert a
 * new one, and it also adds the increment to rows for later days. Writes go through the JDBCPool
 * singleton, and main drives one operator call per distinct date and line.
 */
package cn.dalnodex.day5

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import cn.dalnodex.java.JDBCPool
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext, functions}
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

/***
  * 地铁客流数据更新到 line_monthly_flow
  */
object sql_update716 {

    /**
     * Object fields run in declaration order when the object is first touched, so the Spark
     * context, the RDD definitions and the JDBC read all exist before main runs; "local" runs
     * Spark with one worker thread.
     */
    val conf = new SparkConf().setAppName("sql_update716").setMaster("local")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    case class Subway(id:String, create_date:Timestamp, modify_date:Timestamp, daily_avg_flow:Int, in_flow:Int,
                      line_id:String, month:Int, out_flow:Int, total_flow:Int, year:Int)

    import sqlContext.implicits._

    /**
      * 日期加减天数（date 为空时取当前日期）
      */
    def addtime(date:String,num:Int) :String = {
        // An empty date means start from now; Calendar.add rolls over month and year boundaries,
        // e.g. addtime("2017-05-31",1) gives "2017-06-01".
        val myformat = new SimpleDateFormat("yyyy-MM-dd")
        var dnow = new Date()
        if(date!= ""){
            dnow = myformat.parse(date)
        }
        //else 否则,现在的时间
        val cal = Calendar.getInstance()
        //这个类用++--+-来操作日历是很方便的。
        cal.setTime(dnow)
        //设置起时间
        cal.add(Calendar.DATE, num)
        //增加 num 天
        val newday = cal.getTime
        //结果
        myformat.format(newday)
    }

    /**
      * 判断进出站
      */
    def tradeType(Type:String):String = {
        // Entry maps to "21" and exit to "22", the middle part of the count keys; any other label
        // throws MatchError and fails the map task.
        Type match {
            case "地铁出站" => "22"
            case "地铁入站" => "21"
        }
    }

    def lineId(Lineid:String):String = {
        // Unlisted line names throw MatchError, so every record's line must appear here.
        Lineid match {
            case "地铁一号线"=>"268"
            case "地铁二号线"=>"260"
            case "地铁三号线"=>"261"
            case "地铁四号线"=>"262"
            case "地铁五号线"=>"263"
            case "地铁七号线"=>"265"
            case "地铁九号线"=>"267"
            case "地铁十一号线"=>"241"
        }
    }
    // 获取当前的时间Timestamp类型
    def getNowTime():Timestamp={
        // Formatting and parsing again at second precision drops the milliseconds, so the
        // Timestamp holds whole seconds.
        val time = new Date().getTime
        val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val string_time = format.format(time)//当前时间的字符串
        val d:Date = format.parse(string_time)
        new Timestamp(d.getTime)
    }
    /**
     * The input path comes from the "input" system property, falling back to a built-in default.
     */
    val fileRDD = sc.textFile(sys.props.getOrElse("input", "D:\\scala_mycode\\subway\\20170502"))
    //聚合每天每条线路每个类型的数量（进/出）
    /*
        1、id:String,
        2、create_date:Timestamp,
        3、modify_date:Timestamp,
        4、daily_avg_flow:Int,客流
        5、in_flow:Int,进站
        6、line_id:String,线路id
        7、month:Int,月份
        8、out_flow:Int,出站
        9、total_flow:Int,
        10、year:Int
     */
    val subway: RDD[((String,String,String),Int)] = fileRDD.map {
        // Column 3 is the trade label, column 4 a timestamp whose date part precedes "T" (e.g.
        // "2017-05-02T08:15:00" gives "2017-05-02"), and column 5 the line name; reduceByKey then
        // sums the 1s into counts per (date, type, line).
        x => {
            val s = x.split(",")
            val year_month_day = s(4).split("T")(0)
            ((year_month_day, tradeType(s(3)), lineId(s(5))), 1)
        }
    }.reduceByKey(_+_)
    //广播
    lazy val od:Broadcast[Array[((String,String,String),Int)]] = sc.broadcast(subway.collect())
    //Map集合id_data：id_date_in/out_lineid
    def createMapset() ={
        // Keys are already unique after reduceByKey, so each put adds a distinct entry.
        val id_flow = mutable.Map[(String,String,String),Int]()
        val local  = od.value
        for (line <- local){
            id_flow.put(line._1,line._2)
        }
        id_flow
    }
    /**
     * Lazy, so the first use triggers subway.collect and the broadcast.
     */
    lazy val Map = createMapset()

    /**
      * 进站客流数
      */
    def getInflow(date:String,lineId:String):Int={
        // Map.apply throws NoSuchElementException for an absent key, so a day and line without
        // entry records counts as 0 entries.
        try{
            Map((date,"21",lineId))
        }
        catch {
            case t:NoSuchElementException => 0
        }
    }
    /**
      * 出站客流数
      */
    def getOutflow(date:String,lineId:String):Int={
        try{
            Map((date,"22",lineId))
        }
        catch {
            case t:NoSuchElementException => 0
        }
    }
    // 读取数据库中已有的月度客流数据
    val oldDF:DataFrame = sqlContext.read.format("jdbc")
        .option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro"))
        .option("dbtable", "line_monthly_flow")
        .option("user", "db_user")
        .option("password", "<password>")
        .load()
    // The JDBC DataFrame is not cached, so each query on this temp table reads the database again
    // and sees rows written earlier through the pool.
    oldDF.registerTempTable("oldDF_table")
    val pool = JDBCPool.getInstance()

    /**
     * Row ids are the date followed by the line id, e.g. "2017-05-02" and "263" give
     * "2017-05-02263"; the day of month sits at SQL positions 9–10, the same as Scala
     * substring(8,10).
     */
    def operator(id:(String,String,String), date:String, lineId:String, year:Int, month:Int, day:String): Unit = {
                // Month, year and lineId are spliced in unquoted, so line_id is compared as a
                // number.
                val date_to_month =sqlContext.sql("select * from oldDF_table where month=" + month + " and year=" + year + " and line_id=" + lineId)
                date_to_month.show()
                date_to_month.registerTempTable("month_lineid_table")
                // SQL substring is 1-based, so position 9 with length 2 yields the zero-padded
                // day, such as "02".
                val date_in_month = date_to_month.select(functions.substring($"id",9,2)).collect().map(_.getString(0))
                //如果这个月份存在这个天,则更新客流、日均
                //如果这个月不存在这个天但存在别的天,则新增这天数据(进站+出站+total_flow(上一次的))
                if (date_in_month.contains(day)){
                    // In PostgreSQL the right-hand total_flow in SET is the old value, so the
                    // average adds the new flow explicitly: old total 1000, in 30, out 20, day
                    // "02" gives (1000+50)/2.
                    pool.executeUpdate("update line_monthly_flow set in_flow=in_flow+"+getInflow(date,lineId)+",out_flow=out_flow+"+getOutflow(date,lineId)+
                      ",total_flow=total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId) + ",daily_avg_flow=(total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId)
                      + ")/" + day.toInt + " where id=?", Array[AnyRef](Array(id._1,id._3).mkString("")))
                    // Later days hold running totals, so each gets the same increment; zero-padded
                    // two-digit days compare correctly as strings.
                    val greater_id = sqlContext.sql("select id from month_lineid_table where substring(id,9,2)>"+day).collect().map(_.getString(0))
                    if (!greater_id.isEmpty){
                        for (i<-greater_id){
                            // Each later row's average is divided by its own day number, not by
                            // the updated day.
                            val greater_day = i.substring(8,10).toInt
                            pool.executeUpdate("update line_monthly_flow set in_flow=in_flow+"+getInflow(date,lineId)+",out_flow=out_flow+"+getOutflow(date,lineId)+
                            ",total_flow=total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId) + ",daily_avg_flow=(total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId)
                            + ")/" + greater_day + " where id=?", Array[AnyRef](i))
                        }
                        }
                    }
                else{
                        // Only earlier days of the month can seed the running totals of a new row.
                        val smaller = sqlContext.sql("select * from month_lineid_table where substring(id,9,2)<"+day)
                        smaller.registerTempTable("smaller_table")
                        //获取上一次最大天数的total_flow/in_flow/out_flow
                        val smaller_max_day:Int = sqlContext.sql   ("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(r => if (r.isNullAt(0)) 0 else r.getInt(0)).head
            //日期最大的ID
                    val smaller_max_id = sqlContext.sql("select id from month_lineid_table where cast(substring(id,9,2) as int)=" + smaller_max_day).collect().map(_.getString(0)).headOption.getOrElse("")
                    // When no earlier day exists, max yields null and maps to 0, no id has day 0,
                    // and headOption gives "", so a row holding only this day's counts is
                    // inserted. Otherwise the new row adds the latest earlier row's totals through
                    // four subqueries bound to its id.
                    if (smaller_max_id == ""){
                    //新增一条完整数据
                        pool.executeUpdate("insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,line_id,month,out_flow,total_flow,year)values (" +
                      "?,?,?," +
                      "(" + getInflow(date,lineId) + "+" + getOutflow(date,lineId) + ")/" + day.toInt + "," +
                      getInflow(date,lineId) + "," +
                      lineId + "," +
                      month + "," +
                      getOutflow(date,lineId) + "," +
                      getInflow(date,lineId) + "+" + getOutflow(date,lineId) + "," +
                      year +
                      ")" , Array[AnyRef](Array(id._1,id._3).mkString(""), getNowTime, getNowTime))
                    }else{
//                    新增一条数据
                        pool.executeUpdate("insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow,in_flow,line_id,month,out_flow,total_flow,year)values (" +
                            "?,?,?," +
                            "(" + getInflow(date,lineId) + "+" + getOutflow(date,lineId) + "+(select total_flow from line_monthly_flow where id=?))/" + day.toInt + "," +
                            getInflow(date,lineId) + "+(select in_flow from line_monthly_flow where id=?)," +
                            lineId + "," +
                            month + "," +
                            getOutflow(date,lineId) + "+(select out_flow from line_monthly_flow where id=?)," +
                            getInflow(date,lineId) + "+" + getOutflow(date,lineId) + "+(select total_flow from line_monthly_flow where id=?)," +
                            year +
                            ")" , Array[AnyRef](Array(id._1,id._3).mkString(""), getNowTime, getNowTime) ++ Array.fill[AnyRef](4)(smaller_max_id))
                    }
                    // The new day's flow is also added to every later day already stored in the
                    // month.
                    val greater_id = sqlContext.sql("select id from month_lineid_table where substring(id,9,2)>" + day).collect().map(_.getString(0))
                    if(!greater_id.isEmpty){
                        for (i<-greater_id){
                            //大于这天的日期
                            val greater_day = i.substring(8,10).toInt
                            pool.executeUpdate("update line_monthly_flow set in_flow=in_flow+"+getInflow(date,lineId)+",out_flow=out_flow+"+getOutflow(date,lineId)+
                            ",total_flow=total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId) + ",daily_avg_flow=(total_flow+" + getInflow(date,lineId) + "+" + getOutflow(date,lineId)
                            + ")/" + greater_day + " where id=?", Array[AnyRef](i))
                        }
                    }

                }
    }

    /**
     * Grouping by (date, line) turns the separate entry and exit keys into one operator call per
     * pair, and operator reads both counts from the map.
     */
    def main(args: Array[String]): Unit = {
        subway.collect().foreach(println(_))
        Map.foreach(println(_))
        od.value.groupBy(y => (y._1._1, y._1._3)).values.map(_.head).foreach(
            y => {
                val id = y._1
                val date = id._1
                val lineId = id._3
                // "2017-05-02" gives year 2017 and month 5; the day stays the padded string "02"
                // for the id comparisons.
                val year = date.substring(0, 4).toInt
                val month = date.substring(5, 7).toInt
                val day = date.substring(8, 10)
                operator(id, date, lineId, year, month, day)
            }
        )

        // The context stops only after all operator calls, because operator still queries through
        // sqlContext.
        sc.stop()

    }


}
