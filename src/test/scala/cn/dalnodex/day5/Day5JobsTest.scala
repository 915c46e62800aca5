/*
 * Runs the day5 jobs, which take their input path from the input system property, and checks
 * either the tables they show or the rows they leave in the metro and police_traffic databases.
 * Jobs that show tables have their output captured and Spark stopped afterwards.
 */
package cn.dalnodex.day5

import cn.dalnodex.TestSupport._
import org.junit.Assert._
import org.junit.Test

class Day5JobsTest {

  @Test def dataFrameCreateShowsTheFiveTables(): Unit = {
    System.setProperty("input", inputFile(Seq("""{"name":"leo","age":17}""", """{"name":"marry","age":19}""", """{"name":"jack","age":18}""")))
    val out = try captured(DataFrameCreate.main(Array(""))) finally stopSpark()
    // Body rows are sorted because show's row order is not pinned; the fourth table keeps only
    // ages 17 and 18, and the fifth counts each age once.
    assertEquals(List(
      List("|age|name|", "|17|leo|", "|18|jack|", "|19|marry|"),
      List("|name|", "|jack|", "|leo|", "|marry|"),
      List("|name|(age+1)|", "|jack|19|", "|leo|18|", "|marry|20|"),
      List("|age|name|", "|17|leo|", "|18|jack|"),
      List("|age|count|", "|17|1|", "|18|1|", "|19|1|")), shownTables(out).map(t => t.head :: t.tail.sorted))
  }

  @Test def hhhShowsTheRowsOfDeviceinfo(): Unit = {
    seed("police_traffic", "deviceinfo", "gb_code, station_name", Seq("G1", "北站"))
    val out = try captured(hhh.main(Array())) finally stopSpark()
    // Checked on the raw output, where show pads each cell, rather than through shownTables.
    assertTrue(out, out.contains("|gb_code|station_name|") && out.contains("|     G1|        北站|"))
  }

  // A row of the same month and day of an earlier year stays as it is.
  private val earlierYear = Seq(5, 2016, 7, 7, 14, 4)
  private val lineColumns = "id, line_id, month, year, in_flow, out_flow, total_flow, daily_avg_flow"

  @Test def lineMonthlyWritesMonthToDateRowsPerDayAndLine(): Unit = {
    seed("metro", "line_monthly_flow", lineColumns, "2016-05-03268" +: 268 +: earlierYear)
    System.setProperty("input", inputFile(metroSample))
    line_monthly.main(Array())
    assertEquals(List("2016-05-03268 268 7 7 14 4", "2017-05-02268 268 1 2 3 1", "2017-05-03260 260 1 0 1 0", "2017-05-03268 268 2 3 5 1"),
      rows("metro", "select id, line_id, in_flow, out_flow, total_flow, daily_avg_flow from line_monthly_flow order by id"))
  }

  @Test def metroMonthlyWritesMonthToDateRowsPerDay(): Unit = {
    seed("metro", "metro_monthly_flow", "id, month, year, in_flow, out_flow, total_flow, daily_avg_flow", "2016-05-03" +: earlierYear)
    System.setProperty("input", inputFile(metroSample))
    metro_monthly.main(Array())
    assertEquals(List("2016-05-03 7 7 14 4", "2017-05-02 1 2 3 1", "2017-05-03 3 3 6 2"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow from metro_monthly_flow order by id"))
  }

  @Test def sqlUpdate716InsertsNewDaysAndGrowsTheStoredAndLaterRows(): Unit = {
    seed("metro", "line_monthly_flow", lineColumns, Seq("2017-05-10268", 268, 5, 2017, 10, 10, 20, 2), "2016-05-03268" +: 268 +: earlierYear)
    // The object reads input while it is first initialised.
    System.setProperty("input", inputFile(metroSample.filter(_.contains("地铁一号线")) :+ metroRecord("2017-05-10", "地铁入站", "地铁一号线")))
    sql_update716.main(Array())
    // Day 10 grows by every earlier input day plus its own entry: 10 + 1 + 1 + 1 = 13 in, 10 + 2 +
    // 1 = 13 out, and 26/10 = 2.
    assertEquals(List("2016-05-03268 7 7 14 4", "2017-05-02268 1 2 3 1", "2017-05-03268 2 3 5 1", "2017-05-10268 13 13 26 2"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow from line_monthly_flow order by id"))
  }
}
