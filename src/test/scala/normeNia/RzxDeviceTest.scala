/*
 * Writes a parquet file of device rows, points rzx_device at it through the input property and
 * checks the three tables it shows. The test's SparkSession is stopped before the job runs, and
 * the job's own context is stopped after it.
 */
package normeNia

import java.nio.file.Files
import java.text.SimpleDateFormat

import cn.dalnodex.TestSupport.{captured, shownTables, stopSpark}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test

class RzxDeviceTest {

  @Test def showsTheDelaysTheGapBucketsAndTheAverageGap(): Unit = {
    val base = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2017-05-03 08:00:00").getTime / 1000
    val input = Files.createTempDirectory("rzx").toString + "/device.parquet"
    val spark = SparkSession.builder().getOrCreate()
    try {
      // The columns are receiveTime, seventeen filler strings, then eventTime and gbNo, twenty in
      // this order.
      val schema = StructType(StructField("receiveTime", LongType) +: (1 to 17).map(i => StructField("c" + i, StringType)) :+
        StructField("eventTime", StringType) :+ StructField("gbNo", StringType))
      // G1 twice 60 s apart (the second row twice), G3 once, and a row with no gbNo.
      val rows = Seq((base + 5, "080000", "G1"), (base + 65, "080100", "G1"), (base + 65, "080100", "G1"), (base + 30, "080000", "G3"),
        (base + 40, "080000", "")).map(r => Row.fromSeq(r._1 +: Seq.fill(17)("x") :+ ("2017-05-03 " + r._2) :+ r._3))
      spark.createDataFrame(spark.sparkContext.parallelize(rows), schema).coalesce(1).write.parquet(input)
    } finally spark.stop()
    System.setProperty("input", input)
    val tables = try shownTables(captured(rzx_device.main(Array()))) finally stopSpark()
    // Each diff matches receiveTime minus eventTime (5, 65 − 60 = 5, 30), with G1's duplicate
    // dropped and the row without a gbNo left out. G1's two events 60 s apart fill the 60-120
    // bucket and give the 60.00 average.
    assertEquals(List(
      List("|gb_code|date|diff|", "|G1|2017-05-03|5,5|", "|G3|2017-05-03|30|"),
      List("|date|0-5秒|5-10秒|10-30秒|30-60秒|60-120秒|120-180秒|180-240秒|240-300秒|>300秒|∞秒|", "|2017-05-03|0|0|0|0|1|0|0|0|0|0|"),
      List("|date|avg|", "|2017-05-03|60.00|")), tables.map(t => t.head :: t.tail.sorted))
  }
}
