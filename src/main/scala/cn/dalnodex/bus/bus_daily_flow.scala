/*
 * Counts input lines per calendar day and appends one row per day to a JDBC table. main takes the
 * date before "T" in each line's fifth comma field and sums the counts with reduceByKey. It
 * broadcasts the collected counts, turns each day into a comma-joined string, splits that back
 * into Subway rows with fresh timestamps, and writes them in append mode.
 */
package cn.dalnodex.bus

/**
  *
  * 公交统计指标,每天的客流
  * TODO:公交,线路每日客流 (bus/tran)_(line/subway)_daily_flow
  *id	String	非空，主键，产生规则：日期+客流+随机数
  *create_date	Date	非空，备注：记录创建时间
  *modify_date	Date	非空，备注：记录更新时间
  *date	Date	非空，备注：YY-MM-DD
  *day	Int	非空，备注：日
  *flow	Int	非空，备注：线路客流
  *month	Int	非空，备注：月
  *year	Int	非空，备注：年
  */
object bus_daily_flow {
  /**
   * Field order matches the comma-joined string built in main, which is read back by position.
   */
  case class Subway(id:String,create_date:java.sql.Timestamp,modify_date:java.sql.Timestamp,date:java.sql.Timestamp,day: Int,flow:Int,month:Int,year: Int)

  def getNowTime():java.sql.Timestamp ={
    import java.text.SimpleDateFormat
    import java.sql.Timestamp
    // get the now time, truncated to whole seconds
    val time = new java.util.Date().getTime//get the mill second of now time
    // Formatting and then parsing with a seconds-only pattern drops milliseconds, so 12:00:05.789
    // becomes 12:00:05.
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val string_time = format.format(time)
    val d = format.parse(string_time)
    val t = new Timestamp(d.getTime )

    return t
  }

  def stringTotimestamp(dateString: String): java.sql.Timestamp = {
    import java.text.SimpleDateFormat
    import java.sql.Timestamp
    // parse throws ParseException on text that does not start with yyyy-MM-dd.
    val format = new SimpleDateFormat("yyyy-MM-dd")
    val d = format.parse(dateString)
    val t = new Timestamp(d.getTime)
    return t
  }


  def main(args: Array[String]) {
    //1.上下文
    val conf=new org.apache.spark.SparkConf().setAppName("bus_daily_flow")
    val sc=new org.apache.spark.SparkContext(conf)
    val sqlContext = new org.apache.spark.sql.SQLContext(sc)

    import sqlContext.implicits._

    //2.读取 hdfs数据
    val textfile =sc.textFile(args(0))
    //bus
    val reduceby_id = textfile.map{x=>
        val s = x.split(",")
        //get the year-date
        //year_month_day,1
        val year_month_day = s(4).split("T")(0)
      (year_month_day,1)
      }.reduceByKey(_+_)
    val od = sc.broadcast(reduceby_id.collect())

    // lookup table date -> flow built from the broadcast counts
    def createMapset() :scala.collection.mutable.Map[String,Int] = {

      val id_flow = scala.collection.mutable.Map[String,Int]()
      for (line <- od.value){
        val key = line._1
        val value = line._2.toInt
        id_flow.put(key,value)
      }
      return id_flow

    }

    //id,createtime,updatetime,date,day,flow,month,year
    // get the flow
        val output =reduceby_id.map{
            y =>
              val id = y._1
              val date = y._1
              // Fixed offsets assume yyyy-MM-dd, so "2019-03-05" gives year 2019, month 03 and day
              // 05.
              val year = date.substring(0,4)
              val month = date.substring(5,7)
              val day = date.substring(8,10)
              val map = createMapset()
            import java.util.Random
              def getFlow(date:String,map:collection.mutable.Map[String,Int]): Int = {

                try{
                  map(date)
                } catch {
                  // A date missing from the map gives a flow of 0.
                  case ex:NoSuchElementException => 0
                }

              }
              val index =(new Random).nextInt(100000)
              // The id joins date, flow and a random number, e.g. "2019-03-05", 42 and 731 give
              // "2019-03-0542731"; fields must hold no commas because the string is split on them
              // below.
              Array(Array(id,getFlow(date,map),index).mkString(""),
              getNowTime(),getNowTime(),
            date,day,
                getFlow(date,map),
                month,year).mkString(",")
        }

    val rdd =output.map(_.split(",")).map{
      arr => {
        Subway(arr(0),getNowTime(),getNowTime(),stringTotimestamp(arr(3)),arr(4).toInt,arr(5).toInt,arr(6).toInt,arr(7).toInt)
      }
    }

      val outputDF = rdd.toDF()
        val prop = new java.util.Properties()
      prop.put("user","gps")
      prop.put("password","YOUR_PASSWORD")
      // The bus_platform.url system property overrides the built-in URL.
      outputDF.write.mode("append").jdbc(sys.props.getOrElse("bus_platform.url", "jdbc:postgresql://192.168.40.113:5432/bus_platform"),"bus_daily_flow",prop)

  }

}
