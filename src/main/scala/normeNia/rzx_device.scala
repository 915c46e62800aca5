/*
 * Reads a Parquet file of device records with Spark, removes duplicate rows and rows without a
 * gbNo, and derives two measures from each row. Delay is the receive time in field 0 minus the
 * timestamp in field 18, in seconds. Frequency is the gaps between consecutive sorted receive
 * times of one gbNo on one date. Each measure is grouped per device and date and per date into
 * comma-joined strings. These strings are re-split to build average, max, min and bucket-count
 * DataFrames, of which only single_delay, fre_Renamed and allavg_freDF are shown.
 */
package normeNia

import java.text.SimpleDateFormat

import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer

object rzx_device {
  /**
   * Parses datetime in the JVM default time zone and cuts its milliseconds to whole seconds, so
   * receivetime is taken as epoch seconds. For example, 1529800010 minus 1529800000000 ms / 1000
   * gives 10. An unparseable string throws ParseException.
   */
  def subtract(datetime:String,receivetime:Long): Int ={
    val ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date_long = ts.parse(datetime).getTime
    var diff = (receivetime - date_long/1000)
    diff.toInt
  }

  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("st_status").setMaster("local")
    val sc = new SparkContext(conf)
    val sqlContext = new SQLContext(sc)
    import sqlContext.implicits._

    // The input path comes from the "input" system property. distinct drops identical rows before
    // any counting.
    val uniqueDF = sqlContext.read.parquet(sys.props.getOrElse("input", "D:\\NormeNia-data\\rzx\\rzx_device\\20180624\\part-r-00000-0a7aac6f-23e2-47b2-a3ec-6a083991a055.snappy.parquet")).distinct()
    // A null gbNo makes the comparison null, so filter drops those rows as well as empty ones.
    val parquetDF = uniqueDF.filter(uniqueDF("gbNo") =!= "")
    val parquetRDD = parquetDF.rdd

    /**
      * 数据时延
      * 单个设备
      */
    val single_parquetRDD = parquetRDD.map(row => {
      // Fields are found by position after joining on backticks and stripping brackets, so a
      // backtick inside any field shifts every later index.
      val s = row.mkString("`").replace("[", "").replace("]", "").split("`")
      val receiveTime = s(0)
      val left = s(18).substring(0, 10)
      val right1 = s(18).substring(11, 13)
      val right2 = s(18).substring(13, 15)
      val right3 = s(18).substring(15, 17)
      // The character at index 10 is skipped and the next six digits become HH:mm:ss, e.g.
      // "2018-06-24T093015" gives "2018-06-24 09:30:15". A value shorter than 17 characters throws
      // StringIndexOutOfBoundsException.
      val dateTime = left + " " + right1 + ":" + right2 + ":" + right3
      val date = dateTime.substring(0, 10)
      val sub = subtract(dateTime, receiveTime.toLong)
      // groupByKey on (gbNo, date) joins each key's delays into one comma-separated string, which
      // every statistic below splits again.
      val gbNo = s(19)
      ((gbNo,date),sub)
    }).groupByKey().map(x=>{(x._1._1,x._1._2,x._2.mkString(","))})

    val single_delayDF = single_parquetRDD.toDF()
    val singDelay_newNames = Seq("gb_code","date", "diff")
    val single_delay = single_delayDF.toDF(singDelay_newNames: _*)
    single_delay.show(5)
      val delay_newNames_avg = Seq("gb_code", "avg")
      val avg_delayRDD = single_parquetRDD.map(x => {
        // Each value is paired with 1 and summed into (total, count), so "3,5,10" becomes (18,3)
        // and then "6.00". Rows are keyed by gb_code alone, so a device seen on two dates yields
        // two rows.
        val r = x._3.split(",").map(e => (e.toInt, 1)).reduce((a, b) => (a._1 + b._1, a._2 + b._2))
        (x._1, r)
      }).map(x => (x._1, (x._2._1.toDouble / x._2._2).formatted("%.2f")))
      val avg_delay = avg_delayRDD.toDF().toDF(delay_newNames_avg:_*)

      val delay_newNames_max = Seq("gb_code", "max")
      val max_delayRDD = single_parquetRDD.map(x => {
        (x._1, x._3.split(",").map(_.toInt).max)
      })
      val max_delay = max_delayRDD.toDF().toDF(delay_newNames_max:_*)
      val delay_newNames_min = Seq("gb_code", "min")
      val min_delayRDD = single_parquetRDD.map(x => {
        (x._1, x._3.split(",").map(_.toInt).min)
      })
      val min_delay = min_delayRDD.toDF().toDF(delay_newNames_min:_*)

    /**
      * 所有数据
      */
    val all_delaygroupRDD = parquetRDD.map(row => {
      // Same parsing as the per-device pass, but keyed by date only, so all devices pool their
      // delays per day.
      val s = row.mkString("`").replace("[", "").replace("]", "").split("`")
      val receiveTime = s(0)
      val left = s(18).substring(0, 10)
      val right1 = s(18).substring(11, 13)
      val right2 = s(18).substring(13, 15)
      val right3 = s(18).substring(15, 17)
      val dateTime = left + " " + right1 + ":" + right2 + ":" + right3
      val date = dateTime.substring(0, 10)
      val sub = subtract(dateTime, receiveTime.toLong)
      (date,sub)
    }).groupByKey().map(x=>{(x._1,x._2.mkString(","))})

    val all_delayRDD = all_delaygroupRDD.map(x=>{
      val value2split = x._2.split(",")
      // Delays are whole seconds, so the 0-1 bucket holds only 0, and negative delays (receive
      // before timestamp) go to s0. Each range is half-open, and 300 or more lands in s300.
      var s0 = 0; var s0_1 = 0; var s1_2 = 0; var s2_3 = 0; var s3_4 = 0; var s4_5 = 0; var s5_10 = 0 ; var s10_30 = 0; var s30_60 = 0
      var s60_120 = 0; var s120_180 = 0; var s180_240 = 0; var s240_300 = 0; var s300 = 0
      for(elem <- value2split){
        var elem2int = elem.toInt
        if(elem2int < 0)
          s0 = s0+1
        else if(elem2int>=0 && elem2int<1)
          s0_1 = s0_1+1
        else if(elem2int>=1 && elem2int<2)
          s1_2 = s1_2 +1
        else if(elem2int>=2 && elem2int<3)
          s2_3 = s2_3 +1
        else if(elem2int>=3 && elem2int<4)
          s3_4 = s3_4 +1
        else if(elem2int>=4 && elem2int<5)
          s4_5 = s4_5 +1
        else if(elem2int>=5 && elem2int<10)
          s5_10 = s5_10 +1
        else if(elem2int>=10 && elem2int<30)
          s10_30 = s10_30 +1
        else if(elem2int>=30 && elem2int<60)
          s30_60 = s30_60 +1
        else if(elem2int>=60 && elem2int<120)
          s60_120 = s60_120 +1
        else if(elem2int>=120 && elem2int<180)
          s120_180 = s120_180 +1
        else if(elem2int>=180 && elem2int<240)
          s180_240 = s180_240 +1
        else if(elem2int>=240 && elem2int<300)
          s240_300 = s240_300 +1
        else
          s300 = s300 +1
      }
      (x._1, s0, s0_1, s1_2, s2_3, s3_4, s4_5, s5_10, s10_30, s30_60, s60_120, s120_180, s180_240, s240_300, s300)
    })
    val all_delayDF = all_delayRDD.toDF()
    val delay_newNames = Seq("date", "<0秒", "0-1秒", "1-2秒", "2-3秒", "3-4秒", "4-5秒","5-10秒","10-30秒", "30-60秒","60-120秒", "120-180秒","180-240秒", "240-300秒", ">300秒")
    val alldelay = all_delayDF.toDF(delay_newNames:_*)

    val alldelay_avg = Seq("date", "avg")
    val alldelay_avgRDD = all_delaygroupRDD.map(x => {
      val r = x._2.split(",").map(e => (e.toInt, 1)).reduce((a, b) => (a._1 + b._1, a._2 + b._2))
      (x._1, r)
    }).map(x => (x._1, (x._2._1.toDouble / x._2._2).formatted("%.2f")))
    val alldelay_avgDF = alldelay_avgRDD.toDF().toDF(alldelay_avg:_*)

    /**
      * 单个设备
      */
    val single_freqRDD = parquetRDD.map(row => {
      // toInt throws NumberFormatException for receive times outside the Int range.
      val s = row.mkString("`").replace("[", "").replace("]", "").split("`")
      val receiveTime = s(0)
      val date = s(18).substring(0, 10)
      val gbNo = s(19)
      ((gbNo,date),receiveTime.toInt)
    }).groupByKey().map(x=>(x._1._1,x._1._2,x._2.toArray.sorted)).map(x=>{
      // A key with a single receive time has no gap, so "999" is stored. It then enters the avg,
      // max and min below as an ordinary value.
      if(x._3.length == 1)
        (x._1,x._2,"999")
      else{
        // Looping i from 0 to n-2 gives n-1 gaps, e.g. sorted [100,130,190] gives "30,60". Because
        // the times are sorted, no gap is negative, and repeated times give 0.
        val len = (x._3.length)-2
        val fre_list = ListBuffer[String]()
        for(i<-0 to len)
          fre_list.append((x._3(i+1)-x._3(i)).toString())
        (x._1,x._2,fre_list.mkString(","))
      }
    })
      val single_freqDF = single_freqRDD.toDF()
      val newNames = Seq("gb_code","date", "frequent")
      val single_freqDFRenamed = single_freqDF.toDF(newNames: _*)

      val newNames_avg = Seq("gb_code", "avg")
      val avg_freRDD = single_freqRDD.map(x => {
        val r = x._3.split(",").map(e => (e.toInt, 1)).reduce((a, b) => (a._1 + b._1, a._2 + b._2))
        (x._1, r)
      }).map(x => (x._1, (x._2._1.toDouble / x._2._2).formatted("%.2f")))
      val avg_freDF = avg_freRDD.toDF().toDF(newNames_avg:_*)
      val newNames_max = Seq("gb_code", "max")
      val max_freRDD = single_freqRDD.map(x => {
        (x._1, x._3.split(",").map(_.toInt).max)
      })
      val max_freDF = max_freRDD.toDF().toDF(newNames_max:_*)
      val newNames_min = Seq("gb_code", "min")
      val min_freRDD = single_freqRDD.map(x => {
        (x._1, x._3.split(",").map(_.toInt).min)
      })
      val min_freDF = min_freRDD.toDF().toDF(newNames_min:_*)

    /**
      * 所有设备
      */
    val all_fregroupRDD = parquetRDD.map(row => {
      val s = row.mkString("`").replace("[", "").replace("]", "").split("`")
      val receiveTime = s(0)
      val date = s(18).substring(0, 10)
      val gbNo = s(19)
      (( gbNo,date),receiveTime.toInt)
    }).groupByKey().map(x=>(x._1._1,x._1._2,x._2.toArray.sorted)).map(x=>{
      // Without a single-element check, one receive time gives len -1, an empty range and an empty
      // list. Regrouping by date flattens these lists, so the joined string is "" only when no
      // device on that date has two receive times.
      val len = (x._3.length)-2
      val fre_list = ListBuffer[String]()
      for(i<-0 to len)
        fre_list.append((x._3(i+1)-x._3(i)).toString())
      (x._2,fre_list)
    }).groupByKey().map(x=>(x._1,x._2.flatten.mkString(",")))

    val all_freRDD = all_fregroupRDD.map(x=>{
      val value2split = x._2.split(",")
      var s0_5 = 0; var s5_10 = 0 ; var s10_30 = 0; var s30_60 = 0
      var s60_120 = 0; var s120_180 = 0; var s180_240 = 0; var s240_300 = 0; var s300 = 0; var s999 = 0
      for(elem <- value2split){
        // "".split(",") yields one empty element, so s999 is 1 for a date with no gaps and 0
        // otherwise.
        if(elem == "")
          s999 = s999+1
        else{
          var elem2int = elem.toInt
          if (elem2int >=0 && elem2int<5)
            s0_5 +=1
          else if(elem2int>=5 && elem2int<10)
            s5_10 +=1
          else if(elem2int>=10 && elem2int<30)
            s10_30 +=1
          else if(elem2int>=30 && elem2int<60)
            s30_60 +=1
          else if(elem2int>=60 && elem2int<120)
            s60_120 +=1
          else if(elem2int>=120 && elem2int<180)
            s120_180 +=1
          else if(elem2int>=180 && elem2int<240)
            s180_240 +=1
          else if(elem2int>=240 && elem2int<300)
            s240_300 +=1
          else
            s300 +=1
        }
      }
      (x._1, s0_5, s5_10, s10_30, s30_60, s60_120, s120_180, s180_240, s240_300, s300,s999)
    })
      val all_freDF = all_freRDD.toDF()
      val fre_newNames = Seq("date", "0-5秒", "5-10秒", "10-30秒", "30-60秒", "60-120秒", "120-180秒","180-240秒", "240-300秒", ">300秒","∞秒")
      val fre_Renamed = all_freDF.toDF(fre_newNames:_*)
      fre_Renamed.show()

      val allfre_avg = Seq("date", "avg")
      val allfre_avgRDD = all_fregroupRDD.map(x => {
        // An empty element contributes (0,0), so a date with no gaps divides 0.0 by 0 and prints
        // "NaN".
        val r = x._2.split(",").map(e=>if(e=="") (0,0) else (e.toInt, 1)).reduce((a, b) => (a._1 + b._1, a._2 + b._2))
        (x._1, r)
      }).map(x => (x._1, (x._2._1.toDouble / x._2._2).formatted("%.2f")))
      val allavg_freDF = allfre_avgRDD.toDF().toDF(allfre_avg:_*)
      allavg_freDF.show()

  }

}
