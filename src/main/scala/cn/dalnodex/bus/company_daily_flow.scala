/*
 * Counts input CSV records per calendar date and company name, then writes one row per pair to a
 * JDBC table in append mode. Counts are reduced in Spark and collected into a broadcast array,
 * which each task turns into a lookup map. Each row is first assembled as a comma-joined string
 * and then split back into the Subway case class. Subway is then converted to a DataFrame for the
 * write.
 */
package cn.dalnodex.bus

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util._

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext

object company_daily_flow{

  case class Subway(id:String,create_date:Timestamp,modify_date:Timestamp,company_id:String,company_name:String, date:Timestamp, day:Int, flow:Int, month:Int, year:Int)

  /**
   * Formatting to seconds and parsing back drops the milliseconds, so 12:00:00.789 becomes
   * 12:00:00.000.
   */
  def getNowTime():Timestamp={
    var time = new Date().getTime
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val date1 = format.parse(string_time)
    val time2: Timestamp = new Timestamp(date1.getTime())
    return time2
  }

  def stringTotimestamp(dateString: String):Timestamp ={
    val format = new SimpleDateFormat("yyyy-MM-dd")
    val date1 = format.parse(dateString)
    val time: Timestamp = new Timestamp(date1.getTime())
    return time
  }

  def main(args:Array[String]):Unit = {
    val conf = new SparkConf().setAppName("company_daily_flow")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)

    val textfile: RDD[String] = sc.textFile(args(0))
    val reduceby_id: RDD[((String, String), Int)] = textfile.map(x => {
      val s: Array[String] = x.split(",")
      // Keeps the part before "T" of the fifth field, so "2019-03-05T08:12:00" gives the key date
      // "2019-03-05".
      val year_month_day: String = s(4).split("T")(0)
      val company_name:String = s(5)
      ((year_month_day,company_name), 1)
    }).reduceByKey(_ + _)

    val od: Broadcast[Array[((String, String), Int)]] = sc.broadcast(reduceby_id.collect())//广播变量

    def createMapset(od: Broadcast[Array[((String, String), Int)]]):scala.collection.mutable.Map[(String, String), Int] = {
      val id_flow = scala.collection.mutable.Map[(String, String), Int]()
      for (line <- od.value) {
        val key = line._1
        val value = line._2
        id_flow.put(key, value)
      }
      return id_flow
    }

    val output: RDD[String] = reduceby_id.map(y =>{
      val id = y._1
      val date = id._1
      val company_name = id._2

      val year = date.substring(0,4)
      val month = date.substring(5,7)
      val day = date.substring(8,10)

      //od.value转为map
      val flowMap = createMapset(od)

      def getFlow(date:String, company_name:String,flowMap:scala.collection.mutable.Map[(String, String), Int]) : Int ={
        var flow = 0
        try{
          // Map apply throws NoSuchElementException for an absent key, which is mapped to a flow
          // of 0.
          flow = flowMap((date, company_name))
        }catch {
          case ex:NoSuchElementException => {
            flow = 0
          }
        }
        return flow
      }

      val index = new Random().nextInt(100000)

      Array(Array(date,getFlow(date, company_name,flowMap),index).mkString(""),getNowTime(),getNowTime(),"",company_name,date,day,getFlow(date, company_name,flowMap),month,year).mkString(",")
    })

    val rdd = output.map(_.split(",")).map{arr =>{
      // The timestamp strings at indexes 1 and 2 are ignored and fresh times are taken.
      Subway(arr(0),getNowTime(),getNowTime(),arr(3),arr(4),stringTotimestamp(arr(5)),arr(6).toInt,arr(7).toInt,arr(8).toInt,arr(9).toInt)
    }}

    import sqlContext.implicits._
    val outputDF = rdd.toDF

    val prop = new Properties()
    prop.put("user","<USER>")
    prop.put("password","<PASSWORD>")
    outputDF.write.mode("append").jdbc(sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://203.0.113.10:5432/bus_platform"),"company_daily_flow",prop)
  }
}
