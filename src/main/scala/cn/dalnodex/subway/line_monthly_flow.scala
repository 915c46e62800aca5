/*
 * Keeps per-line running monthly passenger totals in the line_monthly_flow table, built from a
 * file of subway card records. main counts records by date, in/out code and line code, then calls
 * operator once for each distinct date and line pair. operator loads that month's rows for the
 * line over JDBC. Each row holds the cumulative in, out and total flow from the month's start to
 * its day, plus a daily average. It either adds the day's counts to an existing row or inserts a
 * row built on the nearest earlier day, then adds the same counts to every later day's row.
 */
package cn.dalnodex.subway

import java.sql.Timestamp
import java.text.SimpleDateFormat

import cn.dalnodex.java.DAOUtil
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{SQLContext, DataFrame}
import org.apache.spark.sql.functions._
import org.apache.spark.{SparkContext, SparkConf}

import scala.collection.mutable

object line_monthly_flow {

	/**
	 * Formatting to whole seconds and parsing back drops the milliseconds, so inserted create and
	 * modify dates carry whole seconds only.
	 */
	def getNowTime():Timestamp =
	{
	val time = new java.util.Date().getTime
	val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
	val string_time = format.format(time)
	val d = format.parse(string_time)
	new Timestamp(d.getTime) ;
	}

	/**
	 * Doubles single quotes and wraps the text in quotes to form a SQL literal; only row ids pass
	 * through it.
	 */
	private def sqlString(s: String): String = "'" + s.replace("'", "''") + "'"

	/**
	 * The row key is id's two parts concatenated, e.g. "2016-05-05" and "268" give
	 * "2016-05-05268"; main derives year, month and the two-digit day from the same date.
	 */
	def operator( subway:  RDD[((String, String, String), Int)], sc: SparkContext, sqlContext: SQLContext,
	id: (String,String), date: String, lineId: String, year: Int, month: Int, day: String) =
	{

	import sqlContext.implicits._
	/**
	 * The whole counts RDD is collected and broadcast on every call, then copied into a map keyed
	 * by (date, code, line).
	 */
	val od = sc.broadcast(subway.collect())

	def createMapset( od: Broadcast[Array[((String, String, String), Int)]]): mutable.Map[(String, String, String), Int] =
	{
		val id_flow = mutable.Map[(String, String, String), Int]()
		od.value.foreach(line => id_flow.put(line._1, line._2))
		id_flow
	}
	val Map = createMapset(od)

	/**
	 * Map.apply throws NoSuchElementException on a missing key, so an absent "21" entry counts as
	 * 0 in-flow; getOutflow does the same for "22".
	 */
	def getInflow(date: String, lineId: String, Map: mutable.Map[(String, String, String), Int]): Int =
	{
		try
		{
			return Map((date, "21", lineId))
		}
		catch
		{
			case e:NoSuchElementException =>
			  return 0
		}
	}
	def getOutflow(date: String, lineId: String, Map: mutable.Map[(String, String, String), Int]): Int =
	{
		try
		{
			return Map((date, "22", lineId))
		}
		catch
		{
			case e:NoSuchElementException =>
			return 0
		}
	}

	/**
	 * Nothing is cached, so later queries on the temp tables read the database again and see this
	 * run's earlier writes.
	 */
	val oldDF: DataFrame = sqlContext.read.format("jdbc").
	  option("url", sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")).
	  option("dbtable", "line_monthly_flow").
	  option("user","db_user").
	  option("password","<password>").load()
	oldDF.registerTempTable("oldDF_table")

	val user = "db_user"
	val password = "<password>"
	val url: String = sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")
	val pro = new java.util.Properties
	pro.setProperty("user",user)
	pro.setProperty("password", password)

	val date_to_month: DataFrame = sqlContext.sql("select * from oldDF_table where " +
		"year=" + year + " and month=" + month + " and line_id=" + lineId)
	date_to_month.registerTempTable("month_lineid_table")
	/**
	 * SQL substring is 1-based, so characters 9 and 10 of "2016-05-05268" give "05", the same form
	 * as day.
	 */
	val date_in_month  = date_to_month.select(substring($"id",9,2)).collect().map(_.getString(0))
	if(date_in_month.contains(day) == true)
	{
	val in_flow = sqlContext.table("month_lineid_table").where($"id" === Array(id._1, id._2).mkString("")).select("in_flow").collect().map(_.get(0).toString.toInt).head
	val out_flow = sqlContext.table("month_lineid_table").where($"id" === Array(id._1, id._2).mkString("")).select("out_flow").collect().map(_.get(0).toString.toInt).head
	val total_flow = sqlContext.table("month_lineid_table").where($"id" === Array(id._1, id._2).mkString("")).select("total_flow").collect().map(_.get(0).toString.toInt).head
	// Example: a row with in 500, out 400 and total 900 on day "05", plus 120 in and 80 out,
	// becomes 620, 480 and 1100, with average 1100 / 5 = 220 in integer division.
	DAOUtil.executeUpdate(url, pro, "update line_monthly_flow set in_flow=" + (in_flow + getInflow(date, lineId, Map)) + ",out_flow=" + (out_flow + getOutflow(date, lineId, Map)) +
		",total_flow=" + (total_flow + getInflow(date, lineId, Map) + getOutflow(date, lineId, Map) ) +
		",daily_avg_flow=" + ((total_flow + getInflow(date, lineId, Map) + getOutflow(date, lineId, Map)) / day.toInt)  +
		" where id=" + sqlString(Array(id._1, id._2).mkString("")))
	/**
	 * Later days' cumulative rows lack today's counts. Each gets them added and is re-averaged by
	 * its own day, e.g. day 07 total 1500 becomes 1700, average 242.
	 */
	val greater_id =  sqlContext.sql("select id from month_lineid_table where " + "substring(id,9,2)>" + day.toInt).collect().map(_.getString(0))
	if(greater_id.nonEmpty == true)
	{
		greater_id.foreach( i => {
		val greater_day = i.substring(8,10).toInt
		val in_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
		val out_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
		val total_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
		 DAOUtil.executeUpdate(url, pro, "update line_monthly_flow set in_flow=" + (in_flow + getInflow(date, lineId, Map)) + ",out_flow=" + (out_flow + getOutflow(date, lineId, Map)) +
			  		",total_flow=" + (total_flow + getInflow(date, lineId, Map)+ getOutflow(date, lineId, Map) ) +
			  		",daily_avg_flow=" + (( total_flow + getInflow(date, lineId, Map) + getOutflow(date, lineId, Map) ) / greater_day)  +
			  		" where id=" + sqlString(i)
			  )

		})
	}

	}

	else
	{
	/**
	 * With no row for this day, earlier days' rows decide where the new cumulative row starts.
	 */
	val smaller = sqlContext.sql("select * from month_lineid_table where " + "substring(id,9,2)<" + day.toInt)
	smaller.registerTempTable("smaller_table")
	val smaller_id =  sqlContext.sql("select id from month_lineid_table where " + "substring(id,9,2)<" + day.toInt).collect().map(_.getString(0))
	// No earlier day: the row holds only today's counts, e.g. 120 in and 80 out on day "03" give
	// total 200, average 66.
	if(smaller_id.isEmpty == true)
	{DAOUtil.executeUpdate(url, pro, "insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow" +
			",in_flow,line_id,month,out_flow,total_flow,year) values " + "(" + sqlString(Array(id._1, id._2).mkString("")) + ",'" + getNowTime + "','" +
			getNowTime + "'," + ((getInflow(date, lineId, Map) + getOutflow(date, lineId, Map) )/ day.toInt )+ "," +
			getInflow(date, lineId, Map) + "," + lineId + "," +month + "," + getOutflow(date, lineId, Map) + "," + (getInflow(date, lineId, Map) + getOutflow(date, lineId, Map)) +"," + year +")" )
	}
	else
	{
		// The latest earlier day holds the totals up to just before today.
		val smaller_max_day = sqlContext.sql("select max(cast(substring(id,9,2) as int)) from smaller_table").collect().map(_.getInt(0)).head
		val smaller_max_id = sqlContext.sql("select id from smaller_table where cast(substring(id,9,2) as int)=" + smaller_max_day).collect().map(_.getString(0)).head
		val in_flow = sqlContext.table("smaller_table").where($"id" === smaller_max_id).select("in_flow").collect().map(_.get(0).toString.toInt).head
		val out_flow = sqlContext.table("smaller_table").where($"id" === smaller_max_id).select("out_flow").collect().map(_.get(0).toString.toInt).head
		val total_flow = sqlContext.table("smaller_table").where($"id" === smaller_max_id).select("total_flow").collect().map(_.get(0).toString.toInt).head
		// Today's counts are added to that row's totals, e.g. total 1000 plus 120 and 80 gives
		// 1200 on day "05", average 240.
		DAOUtil.executeUpdate(url,pro,"insert into line_monthly_flow (id,create_date,modify_date,daily_avg_flow" +
			",in_flow,line_id,month,out_flow,total_flow,year) values " + "(" + sqlString(Array(id._1, id._2).mkString("")) + ",'" + getNowTime + "','" +
			getNowTime + "'," + ((getInflow(date, lineId, Map) + getOutflow(date, lineId, Map) + total_flow)/ day.toInt )+ "," +
			(getInflow(date, lineId, Map) + in_flow) + "," + lineId + "," +month + "," + (getOutflow(date, lineId, Map) + out_flow) + "," + (getInflow(date, lineId, Map) + getOutflow(date, lineId, Map ) + total_flow) +"," + year +")" )
	}
	/**
	 * The same forward pass as in the update branch keeps stored later days cumulative when an
	 * earlier day arrives after them.
	 */
	val greater_id =  sqlContext.sql("select id from month_lineid_table where " + "substring(id,9,2)>" + day.toInt).collect().map(_.getString(0))
	if(greater_id.nonEmpty == true)
	{
		greater_id.foreach( i => {
			val greater_day = i.substring(8,10).toInt
			val in_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("in_flow").collect().map(_.get(0).toString.toInt).head
			val out_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("out_flow").collect().map(_.get(0).toString.toInt).head
			val total_flow = sqlContext.table("month_lineid_table").where($"id" === i).select("total_flow").collect().map(_.get(0).toString.toInt).head
			DAOUtil.executeUpdate(url, pro, "update line_monthly_flow set in_flow=" + (in_flow + getInflow(date, lineId, Map)) + ",out_flow=" + (out_flow + getOutflow(date, lineId, Map)) +
				",total_flow=" + (total_flow + getInflow(date, lineId, Map) + getOutflow(date, lineId, Map) ) +
				",daily_avg_flow=" + ((total_flow + getInflow(date, lineId, Map) + getOutflow(date, lineId, Map)) / greater_day)  +
				" where id=" + sqlString(i)
			)

		})
	}
	}
	}

	def main(args: Array[String]): Unit = {

	val conf = new SparkConf().setAppName("line_monthly_flow")
	val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)

	val fileRDD = sc.textFile("/datum/szt/subway/" + args(0))

	//((日期,交易类型，线路),1)
	val subway = fileRDD.map(x => {
      // Field 3 is the trade type, field 4 a timestamp whose date precedes "T", field 5 the line
      // name; an unlisted value throws MatchError and fails the job.
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      // These codes are the ones getOutflow ("22") and getInflow ("21") look up.
      val tradeType = s(3) match {
        case "地铁出站" => "22"
        case "地铁入站" => "21"
      }

      // This match is repeated below and both must stay identical so their keys agree.
      val lineId = s(5) match {
        case "地铁一号线" => "268"
        case "地铁二号线" => "260"
        case "地铁三号线" => "261"
        case "地铁四号线" => "262"
        case "地铁五号线" => "263"
        case "地铁七号线" => "265"
        case "地铁九号线" => "267"
        case "地铁十一号线" => "241"
      }
      ((year_month_day, tradeType, lineId), 1)
    }).reduceByKey(_+_)

	//RDD[日期，线路]
    val subway_id = fileRDD.map(x =>
    {
      val s = x.split(",")
      val year_month_day = s(4).split("T")(0)
      val lineId = s(5) match {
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
    }).reduceByKey(_+_)

    // The second RDD's counts go unused; it only yields distinct date and line pairs, handled one
    // after another on the driver, each with its own database reads and writes.
    subway_id.collect().foreach(y => {
	val id = y._1
	val date = id._1
	val lineId = id._2
	val year = date.substring(0,4).toInt
	val month = date.substring(5,7).toInt
	val day = date.substring(8,10)
	operator(subway, sc, sqlContext, id, date, lineId, year, month, day)
	})
	  sc.stop()
}
}
