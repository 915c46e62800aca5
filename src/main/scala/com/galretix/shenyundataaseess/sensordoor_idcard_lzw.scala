/*
 * Counts and times readings from the document's ID-card devices for one input folder, given as the
 * first program argument, and writes the results as CSV folders under a matching analyst path. It
 * unions every parquet file found under that HDFS folder, removes duplicate rows and rows with an
 * empty gbNo, and registers the result and a device table read over JDBC as SQL views. The view
 * queries produce match counts and per-station counts. Each later statistic turns the filtered
 * rows into joined strings and picks fields by position: receive epoch seconds at index 0, gbNo at
 * 1, a timestamp string at 4. It then counts readings per 15- or 60-minute slot, receive delays
 * per device and day, and gaps between consecutive receive times.
 */
package com.galretix.shenyundataaseess

import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}
import org.apache.spark.sql.{Row, SaveMode, SparkSession}
import scala.collection.mutable.ListBuffer
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel

//人证一体机
object sensordoor_idcard_lzw {

  /**
   * Returns the gap in seconds between a receive time in epoch seconds and a timestamp string
   * parsed in the JVM default time zone. It is negative when the receive time is the earlier one.
   */
  def subtract(datetime:String, receivetime:Long):Int ={
    // Each call builds its own formatter, so concurrent Spark tasks calling this inside closures
    // never share one SimpleDateFormat.
    val ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date_long = ts.parse(datetime).getTime()
    val diff:Long = receivetime - (date_long/1000)
    val result = diff.toInt
    return result
  }
  /**
   * Formats a string of epoch seconds as local "yyyy-MM-dd HH:mm:ss"; a non-numeric input throws
   * NumberFormatException from toLong.
   */
  def tranTimeToString(tm:String) :String={
    val fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val time = fm.format(new Date(tm.toLong*1000))
    return time
  }
  /**
   * Parses a local "yyyy-MM-dd HH:mm:ss" string and returns epoch seconds, dropping the
   * milliseconds; the inverse of tranTimeToString.
   */
  def tranTimeToLong(tm:String) :Long={
    val fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val tim = fm.parse(tm).getTime
    return tim/1000
  }

  def main(args: Array[String]): Unit = {
    def isFile(hdfs :FileSystem, name : Path):Boolean = hdfs.isFile(name)
    def createFile(hdfs :FileSystem, name :String):Boolean = hdfs.createNewFile(new Path(name))
    // collects all files below fullName recursively
    def listChildren(hdfs: FileSystem, fullName: String, holder: ListBuffer[String]): ListBuffer[String] = {
      // Accepts every path, so listStatus returns all entries of the folder, including subfolders
      // that the loop then walks.
      class MyPathFilter extends PathFilter {
        override def accept(path: Path): Boolean = {
          true
        }
      }
      val filesStatus = hdfs.listStatus(new Path(fullName), new MyPathFilter())
      for (status <- filesStatus) {
        val filePath:Path = status.getPath()
        if(isFile(hdfs, filePath)){ holder.append(filePath.toString) }
        else{
          // Recursion passes the same holder down, so all files from every depth end up in the one
          // list that is returned.
          listChildren(hdfs, filePath.toString(), holder)
        }
      }
      holder
    }

    // The session is named sqlContext; its implicits supply the toDF calls on tuple RDDs further
    // down.
    val sqlContext = SparkSession.builder().appName("sensordoor_idcard_lzw").getOrCreate()
    import sqlContext.implicits._
    // Reads the basic_device_info table over JDBC, taking the URL from the system property
    // police_traffic.url when set; its gb_code and station_name columns drive the join queries.
    val deviceInfoDF = sqlContext.read.format("jdbc").option("url", sys.props.getOrElse("police_traffic.url", "jdbc:postgresql://203.0.113.8:5432/police_traffic")).option("dbtable", "basic_device_info").option("user", "postgres").option("password", "<password>").load()
    deviceInfoDF.createOrReplaceTempView("deviceInfo_table")
    val hdfs = FileSystem.get(new Configuration())
    val holder: ListBuffer[String] = ListBuffer[String]()
    // The same args(0) names the input subfolder here and the output subfolder in every save path,
    // so running without an argument fails at this line.
    var hdfsPath = "/user/hadoop/NormeNiaV2/sensordoor_idcard/"+args(0)
    val paths: List[String] = listChildren(hdfs, hdfsPath, holder).toList

    var parquetDFsensordoor_idcardorg :org.apache.spark.sql.DataFrame = null
    // Each successful read is added to the frame. If no file can be read, it stays null and the
    // count below fails.
    for(file_path <- paths){
      try{
        val fileDF = sqlContext.read.parquet(file_path)
        // Spark's union matches columns by position, so later fields indexed by position depend on
        // every file sharing one column order.
        parquetDFsensordoor_idcardorg = if (parquetDFsensordoor_idcardorg == null) fileDF else parquetDFsensordoor_idcardorg.union(fileDF)
      }catch{
        case ex1: Exception =>
          println("Here is a file exception:" + file_path)
        case ex2: FileNotFoundException =>
          println("FileNotFoundException" + file_path)
      }
    }

    // The row count before deduplication is kept to compute the deduplication ratio written below.
    val originnum = parquetDFsensordoor_idcardorg.count()
    val parquetDFsensordoor_idcard = parquetDFsensordoor_idcardorg.distinct().dropDuplicates()
    val distinctnum = parquetDFsensordoor_idcard.count()
    // Rows whose gbNo is the empty string are dropped; under Spark SQL null semantics a null gbNo
    // also fails the comparison and is dropped.
    parquetDFsensordoor_idcard.filter(parquetDFsensordoor_idcard("gbNo") =!= "").createOrReplaceTempView("sensordoor_idcard_table")

    val distinctnull = sqlContext.sql("select * from sensordoor_idcard_table")
    val onlinenum = sqlContext.sql("select distinct gbNo from sensordoor_idcard_table")
    // Counts distinct device numbers that also appear as gb_code in the device table, the
    // "matches" figure.
    val finalsensordoor_idcard = sqlContext.sql("select distinct gbNo from sensordoor_idcard_table ,  deviceInfo_table where sensordoor_idcard_table.gbNo = deviceInfo_table.gb_code ")
    // Restricts the matched devices to those whose device-table station_name is the empty string.
    val noStationsensordoor_idcard = sqlContext.sql("select distinct gbNo from sensordoor_idcard_table ,  deviceInfo_table where  sensordoor_idcard_table.gbNo = deviceInfo_table.gb_code and  deviceInfo_table.station_name=''")
    // Per station name, the number of distinct matched devices; written as-is to fit_Station.
    val fitdistinctStationsensordoor_idcard = sqlContext.sql("select station_name,count(distinct gbNo) from sensordoor_idcard_table, deviceInfo_table where sensordoor_idcard_table.gbNo = deviceInfo_table.gb_code group by station_name")

    val schema = StructType(
      List(
        StructField("item", StringType, false),
        StructField("number", StringType, true)
      )
    )
    // All four figures are turned into strings to fit the StringType number column. Example ratio:
    // 1000 rows read, 950 left after deduplication gives (1000-950)/1000 = 0.05.
    val rdd = sqlContext.sparkContext.parallelize(Seq(Row("Total number of matches", finalsensordoor_idcard.count().toString), Row("Total number on line", onlinenum.count().toString), Row("Deduplication ratio", ((originnum-distinctnum).toFloat/originnum).toString), Row("Number of devices without site", noStationsensordoor_idcard.count().toString)))
    val final_fileDF = sqlContext.createDataFrame(rdd, schema)
    // Overwrite mode replaces any earlier output in the same folder on a rerun.
    final_fileDF.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/fit_number")
    fitdistinctStationsensordoor_idcard.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/fit_Station")

    val sensordoor_idcardRDD = distinctnull.rdd
    //1-1.设备上线数量统计---时间片段15min(900s)
    val single_sensordoor_idcardRDD = sensordoor_idcardRDD.map(x => {
      // Joins all columns with backticks, strips square brackets, then splits again by backtick,
      // so a column value containing a backtick would shift every later index.
      val s = x.mkString("`").replace("[", "").replace("]", "")
      // Takes the calendar day of the receive time, as seen in the JVM default time zone, and
      // builds that day's midnight timestamp from it.
      var date = tranTimeToString(s.split("`")(0)).substring(0, 10)
      var zeroTimestamp = date + " " + "00:00:00"
      // Integer division by 900 gives the quarter-hour index since midnight: a receive time of
      // 08:37:12 is 31032 s after midnight, and 31032/900 = 34.
      val slot = ((s.split("`")(0).toLong - tranTimeToLong(zeroTimestamp)) / 900)
      // Slot 34 becomes "08:30~08:45"; the last slot of a day, 95, reads "23:45~00:00" because its
      // end falls on the next day.
      val slotstr = tranTimeToString((tranTimeToLong(zeroTimestamp) + slot * 900).toString).substring(11, 16) + "~" + tranTimeToString((tranTimeToLong(zeroTimestamp) + (slot + 1) * 900).toString).substring(11, 16)
      ((date, s.split("`")(1), slotstr), 1)
    }).reduceByKey(_ + _).map(x => (x._1._1, x._1._2, x._1._3, x._2))

    // Tuple columns come out as _1.._4; the next two lines rename them in the same order to date,
    // gb_code, slot, number.
    val single_sensordoor_idcardRDD_DF = single_sensordoor_idcardRDD.toDF()
    val single_sensordoor_idcardRDD_newNames = Seq("date", "gb_code", "slot", "number")
    val single_sensordoor_idcardRDD_renamed = single_sensordoor_idcardRDD_DF.toDF(single_sensordoor_idcardRDD_newNames: _*)
    single_sensordoor_idcardRDD_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_15min_num")

    // Same slotting as above, but keyed only by date and slot, so counts are summed over all
    // devices.
    val all_15_sensordoor_idcardRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      var date = tranTimeToString(s.split("`")(0)).substring(0, 10)
      var zeroTimestamp = date + " " + "00:00:00"
      val slot = ((s.split("`")(0).toLong - tranTimeToLong(zeroTimestamp)) / 900)
      val slotstr = tranTimeToString((tranTimeToLong(zeroTimestamp) + slot * 900).toString).substring(11, 16) + "~" + tranTimeToString((tranTimeToLong(zeroTimestamp) + (slot + 1) * 900).toString).substring(11, 16)
      ((date, slotstr), 1)
    }).reduceByKey(_ + _).map(x => (x._1._1, x._1._2, x._2))
    val all_15_sensordoor_idcardRDD_DF = all_15_sensordoor_idcardRDD.toDF()
    val all_15_sensordoor_idcardRDD_newNames = Seq("date", "slot", "number")
    val all_15_sensordoor_idcardRDD_renamed = all_15_sensordoor_idcardRDD_DF.toDF(all_15_sensordoor_idcardRDD_newNames: _*)
    all_15_sensordoor_idcardRDD_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_15min_num")

    //1-2.设备上线数量统计---时间片段60min
    val all_60_sensordoor_idcardRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      var date = tranTimeToString(s.split("`")(0)).substring(0, 10)
      var zeroTimestamp = date + " " + "00:00:00"
      // Hour slots: 31032/3600 = 8, giving the label "08:00~09:00".
      val slot = ((s.split("`")(0).toLong - tranTimeToLong(zeroTimestamp)) / 3600)
      val slotstr = tranTimeToString((tranTimeToLong(zeroTimestamp) + slot * 3600).toString).substring(11, 16) + "~" + tranTimeToString((tranTimeToLong(zeroTimestamp) + (slot + 1) * 3600).toString).substring(11, 16)
      ((date, slotstr), 1)
    }).reduceByKey(_ + _).map(x => (x._1._1, x._1._2, x._2))
    val all_60_sensordoor_idcardRDD_DF = all_60_sensordoor_idcardRDD.toDF()
    val all_60_sensordoor_idcardRDD_newNames = Seq("date", "slot", "number")
    val all_60_sensordoor_idcardRDD_renamed = all_60_sensordoor_idcardRDD_DF.toDF(all_60_sensordoor_idcardRDD_newNames: _*)
    all_60_sensordoor_idcardRDD_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_60min_num")

    //2-1.设备数据延时统计-单台设备每天平均延时/最大延时/最小延时
    val single_parquetRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      val receiveTime = s.split("`")(0)
      val dateTime = s.split("`")(4)
      val date = dateTime.substring(0,10)
      // Delay is the receive time minus the parsed timestamp in seconds; a receive time two
      // seconds later than "2020-01-01 10:00:05" yields 2.
      val sub = subtract(dateTime, receiveTime.toLong)
      val gbNo = s.split("`")(1)
      ((gbNo,date), sub)
    }).groupByKey().map(x => (x._1._1, x._1._2, x._2.toArray.mkString(",")))

    val single_delayDF = single_parquetRDD.toDF()
    val singDelay_newNames = Seq("gb_code", "date", "diff")
    val single_delay = single_delayDF.toDF(singDelay_newNames: _*)
    single_delay.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_delay")

    val delay_newNames_avg = Seq("gb_code", "avg")
    // Sums delays and counts them in one reduce, then formats the mean to two decimals: "2,5,-1"
    // gives 6/3 = "2.00". The date is dropped, so a device has one output row per day without
    // saying which day.
    val avg_delayRDD = single_parquetRDD.map(x => (x._1,x._3.split(",").map(s=>(s.toInt,1)).reduce((a,b) => (a._1+b._1,a._2+b._2)))).map(x => (x._1, (x._2._1.toDouble/x._2._2.toDouble).formatted("%.2f")))
    val avg_delayDF = avg_delayRDD.toDF()
    val avg_dealyDF = avg_delayDF.toDF(delay_newNames_avg: _*)
    val delay_newNames_max = Seq("gb_code", "max")
    // Max and min reparse the same strings; "2,5,-1" gives 5 and -1.
    val max_delayRDD = single_parquetRDD.map(x => (x._1,x._3.split(",").map(s=>s.toInt).max))
    val max_delayDF = max_delayRDD.toDF()
    val max_delayDF_renamed = max_delayDF.toDF(delay_newNames_max: _*)
    val delay_newNames_min = Seq("gb_code", "min")
    val min_delayRDD = single_parquetRDD.map(x => (x._1,x._3.split(",").map(s=>s.toInt).min))
    val min_delayDF = min_delayRDD.toDF()
    val min_delayDF_renamed = min_delayDF.toDF(delay_newNames_min: _*)

    avg_dealyDF.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_avg_delay")
    max_delayDF_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_max_delay")
    min_delayDF_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_min_delay")

    //2-2.设备数据延时统计-所有设备每天延时
    val all_delaygroupRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      val receiveTime = s.split("`")(0)
      val dateTime = s.split("`")(4)
      val date = dateTime.substring(0,10)
      val sub = subtract(dateTime, receiveTime.toLong)
      (date, sub)
    }).groupByKey().map(x=>(x._1,x._2.toArray.mkString(",")))
    val all_delayRDD = all_delaygroupRDD.map(x => {
      val value2split = x._2.split(",")
      var s0:Int = 0
      var s0_1:Int = 0
      var s1_2:Int = 0
      var s2_3:Int = 0
      var s3_4:Int = 0
      var s4_5:Int = 0
      var s5_10:Int = 0
      var s10_30:Int = 0
      var s30_60:Int = 0
      var s60_120:Int = 0
      var s120_180:Int = 0
      var s180_240:Int = 0
      var s240_300:Int = 0
      var s300:Int = 0

      for(elem <- value2split){
        val elem2int = elem.toInt
        // Negative delays, where the receive time is earlier than the timestamp, go in the first
        // bucket; the remaining branches are half-open ranges, so each value lands in exactly one
        // bucket.
        if(elem2int < 0) s0+=1
        else if(elem2int >= 0 && elem2int < 1) s0_1+=1
        else if(elem2int >= 1 && elem2int < 2) s1_2+=1
        else if(elem2int >= 2 && elem2int < 3) s2_3+=1
        else if(elem2int >= 3 && elem2int < 4) s3_4+=1
        else if(elem2int >= 4 && elem2int < 5) s4_5+=1
        else if(elem2int >= 5 && elem2int < 10) s5_10+=1
        else if(elem2int >= 10 && elem2int < 30) s10_30+=1
        else if(elem2int >= 30 && elem2int < 60) s30_60+=1
        else if(elem2int >= 60 && elem2int < 120) s60_120+=1
        else if(elem2int >= 120 && elem2int < 180) s120_180+=1
        else if(elem2int >= 180 && elem2int < 240) s180_240+=1
        else if(elem2int >= 240 && elem2int < 300) s240_300+=1
        else s300+=1
      }
      (x._1,s0,s0_1,s1_2,s2_3,s3_4,s4_5,s5_10,s10_30,s30_60,s60_120,s120_180,s180_240,s240_300,s300)
    })
    val all_delayDF = all_delayRDD.toDF()
    // The fifteen names must stay in the same order as the tuple built above: date then the
    // fourteen buckets.
    val delay_newNames = Seq("date", "<0秒","0-1秒","1-2秒","2-3秒","3-4秒","4-5秒","5-10秒","10-30秒","30-60秒","60-120秒","120-180秒","180-240秒","240-300秒",">300秒")
    val delay_Renamed = all_delayDF.toDF(delay_newNames: _*)
    delay_Renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_delay")

    val alldelay_avg = Seq("date","avg")
    // Daily mean delay over all devices, formatted to two decimals as in the per-device version.
    val alldelay_avgRDD = all_delaygroupRDD.map(x => (x._1,x._2.split(",").map(s=>(s.toInt,1)).reduce((a,b) => (a._1+b._1,a._2+b._2)))).map(x => (x._1, (x._2._1.toDouble/x._2._2.toDouble).formatted("%.2f")))
    val alldelay_avgDF = alldelay_avgRDD.toDF()
    val allavg_dealyDF = alldelay_avgDF.toDF(alldelay_avg: _*)
    allavg_dealyDF.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_avg_delay")

    //3-1.设备数据频次统计-单台设备每天平均频次
    val single_freqRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      val receiveTime = s.split("`")(0)
      val dateTime = s.split("`")(4)
      val date = dateTime.substring(0,10)
      val gbNo = s.split("`")(1)
      ((gbNo,date), receiveTime.toInt)
    }).groupByKey().map(x => (x._1._1, x._1._2, x._2.toArray.sortBy(s=>s))).map(x => {
      // A device with only one reading that day has no gap; it gets "999", which then shows up as
      // 999 in its avg, max and min.
      if(x._3.length == 1) (x._1,x._2,"999")
      else{
        // With n sorted times the loop runs i = 0..n-2 and yields n-1 gaps: times 100, 130, 190
        // give "30,60".
        val len = x._3.length - 2
        val fre_list = new ListBuffer[String]()
        for(i <- 0 to len) {
          var fre = (x._3(i+1) - x._3(i)).toString
          fre_list.append(fre)
        }
        (x._1,x._2,fre_list.mkString(","))
      }
    })

    val single_freqDF = single_freqRDD.toDF()
    val newNames = Seq("gb_code", "date", "frequent")
    val dfRenamed = single_freqDF.toDF(newNames: _*)
    dfRenamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_frequent")

    val newNames_avg = Seq("gb_code", "avg")
    // Mean of the gaps; "30,60" gives "45.00".
    val avg_freRDD = single_freqRDD.map(x => (x._1, x._3.split(",").map(s => (s.toInt,1)).reduce((a,b) => (a._1+b._1,a._2+b._2)))).map(x => (x._1, (x._2._1.toDouble/x._2._2).formatted("%.2f")))
    val avg_freDF = avg_freRDD.toDF()
    val avg_freDF_renamed = avg_freDF.toDF(newNames_avg: _*)
    val newNames_max = Seq("gb_code","max")
    val max_freRDD = single_freqRDD.map(x => (x._1,x._3.split(",").map(s=>s.toInt).max))
    val max_freDF = max_freRDD.toDF()
    val max_freDF_renamed = max_freDF.toDF(newNames_max: _*)
    val newNames_min = Seq("gb_code","min")
    val min_freRDD = single_freqRDD.map(x => (x._1,x._3.split(",").map(s=>s.toInt).min))
    val min_freDF = min_freRDD.toDF()
    val min_freDF_renamed = min_freDF.toDF(newNames_min: _*)

    avg_freDF_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_avg_frequent")
    max_freDF_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_max_frequent")
    min_freDF_renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/single_min_frequent")

    //3-2.设备数据频次统计-所有设备每天频次
    val all_fregroupRDD = sensordoor_idcardRDD.map(x => {
      val s = x.mkString("`").replace("[", "").replace("]", "")
      val receiveTime = s.split("`")(0)
      val dateTime = s.split("`")(4)
      val date = dateTime.substring(0,10)
      val gbNo = s.split("`")(1)
      ((gbNo,date), receiveTime.toInt)
    }).groupByKey().map(x => (x._1._1, x._1._2, x._2.toArray.sortBy(s=>s))).map(x => {
      // Here a single reading contributes an empty entry instead of "999". In the all-device table
      // it is counted in the 999 column and left out of the average.
      if(x._3.length == 1) (x._2,List(""))
      else{
        val len = x._3.length - 2
        val fre_list = new ListBuffer[String]()
        for(i <- 0 to len) {
          var fre = (x._3(i+1) - x._3(i)).toString
          fre_list.append(fre)
        }
        (x._2, fre_list)
      }
    }).groupByKey().map(x => (x._1, x._2.flatten.mkString(",")))
    // Both the bucket table and the daily average below read this RDD, so it is persisted to avoid
    // recomputing the grouping twice.
    all_fregroupRDD.persist(StorageLevel.MEMORY_AND_DISK)
    // The result is discarded; the call only runs a job on the persisted RDD.
    all_fregroupRDD.isEmpty
    val all_freRDD = all_fregroupRDD.map(x => {
      // The -1 limit keeps trailing empty entries: "30," splits into "30" and "", whereas the
      // default split would keep only "30".
      val value2split = x._2.split(",", -1)
      var s0_5:Int = 0
      var s5_10:Int = 0
      var s10_30:Int = 0
      var s30_60:Int = 0
      var s60_120:Int = 0
      var s120_180:Int = 0
      var s180_240:Int = 0
      var s240_300:Int = 0
      var s300:Int = 0
      var s999:Int = 0

      for(elem <- value2split){
        if(elem == "") s999+=1
        else {
          val elem2int = elem.toInt
          // Gaps come from sorted times, so none is negative and no negative bucket is needed
          // here.
          if(elem2int >= 0 && elem2int < 5) s0_5+=1
          else if(elem2int >= 5 && elem2int < 10) s5_10+=1
          else if(elem2int >= 10 && elem2int < 30) s10_30+=1
          else if(elem2int >= 30 && elem2int < 60) s30_60+=1
          else if(elem2int >= 60 && elem2int < 120) s60_120+=1
          else if(elem2int >= 120 && elem2int < 180) s120_180+=1
          else if(elem2int >= 180 && elem2int < 240) s180_240+=1
          else if(elem2int >= 240 && elem2int < 300) s240_300+=1
          else s300+=1
        }
      }
      (x._1,s0_5,s5_10,s10_30,s30_60,s60_120,s120_180,s180_240,s240_300,s300,s999)
    })
    val all_freDF = all_freRDD.toDF()
    // Names must match the tuple order: date, nine gap buckets, then the count of single-reading
    // devices.
    val fre_newNames = Seq("date", "0-5秒","5-10秒","10-30秒","30-60秒","60-120秒","120-180秒","180-240秒","240-300秒",">300秒","999")
    val fre_Renamed = all_freDF.toDF(fre_newNames: _*)
    fre_Renamed.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_frequent")

    val allfre_avg = Seq("date", "avg")
    val allfre_avgRDD = all_fregroupRDD.map(x => (x._1,x._2.split(",", -1).map(elem => {
      // Empty entries add zero to both sum and count; a date where every device had one reading
      // gives 0/0, which formats as "NaN".
      if(elem == "") (0,0)
      else (elem.toInt,1)
    }).reduce((a,b) => (a._1+b._1,a._2+b._2)))).map(x => (x._1, (x._2._1.toDouble/x._2._2.toDouble).formatted("%.2f")))
    val allfre_avgDF = allfre_avgRDD.toDF()
    val allavg_freDF = allfre_avgDF.toDF(allfre_avg: _*)
    allavg_freDF.write.mode(SaveMode.Overwrite).format("com.databricks.spark.csv").save("/user/analyst/NormeNia_analyze/sensordoor_idcard/"+args(0)+"/all_avg_frequent")

  }
}
