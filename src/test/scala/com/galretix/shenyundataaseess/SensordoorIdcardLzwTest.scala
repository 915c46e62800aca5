/*
 * Builds a day folder of parquet reader rows, seeds the device table, runs sensordoor_idcard_lzw
 * on the folder and checks the text it writes into four subfolders. The test's SparkSession is
 * stopped before the job runs.
 */
package com.galretix.shenyundataaseess

import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat

import cn.dalnodex.TestSupport.seed
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SensordoorIdcardLzwTest {

  @Test def writesTheDeviceStatisticsOfTheDay(): Unit = {
    seed("police_traffic", "basic_device_info", "gb_code, station_name", Seq("G1", "北站"), Seq("G2", ""))
    // receiveTime is in epoch seconds in the default time zone, so base + 1000 is 08:16:40, which
    // falls in G2's 08:15~08:30 slot.
    val base = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2017-05-03 08:00:00").getTime / 1000
    val day = Files.createTempDirectory("sensordoor").toString
    val spark = SparkSession.builder().getOrCreate()
    try {
      import spark.implicits._
      // G1 twice 60 s apart (the second row twice), G2 and G3 once, and a row with no gbNo; G3 in a second file.
      for (rows <- Seq(Seq((base + 5, "G1", "2017-05-03 08:00:00"), (base + 65, "G1", "2017-05-03 08:01:00"), (base + 65, "G1", "2017-05-03 08:01:00"),
        (base + 1000, "G2", "2017-05-03 08:16:00"), (base + 40, "", "2017-05-03 08:00:00")), Seq((base + 30, "G3", "2017-05-03 08:00:00"))))
        rows.map(r => (r._1, r._2, "a", "b", r._3)).toDF("receiveTime", "gbNo", "c2", "c3", "dateTime")
          .coalesce(1).write.mode("append").parquet(day + "/in")
      sensordoor_idcard_lzw.main(Array("../../../.." + day))
    } finally spark.stop()
    // Reads the lines of every part file, sorted because file and row order are not fixed.
    def written(folder: String) = new File(day, folder).listFiles.filter(_.getName.startsWith("part-"))
      .flatMap(f => Source.fromFile(f, "UTF-8").getLines()).toList.sorted
    // 0.16666667 is 1/6, one exact duplicate among six rows.
    assertEquals(List("Deduplication ratio,0.16666667", "Number of devices without site,1", "Total number of matches,2",
      "Total number on line,3"), written("fit_number"))
    // G1 counts 2 once its repeated row is dropped, and the row without a gbNo lands in no slot.
    assertEquals(List("2017-05-03,G1,08:00~08:15,2", "2017-05-03,G2,08:15~08:30,1", "2017-05-03,G3,08:00~08:15,1"), written("single_15min_num"))
    assertEquals(List("2017-05-03,0,0,0,0,0,0,2,0,2,0,0,0,0,0"), written("all_delay"))
    assertEquals(List("2017-05-03,0,0,0,0,1,0,0,0,0,2"), written("all_frequent"))
  }
}
