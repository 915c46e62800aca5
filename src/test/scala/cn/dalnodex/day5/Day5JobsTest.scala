package cn.dalnodex.day5

import cn.dalnodex.TestSupport._
import org.junit.Assert._
import org.junit.Test

class Day5JobsTest {

  @Test def hhhShowsTheRowsOfDeviceinfo(): Unit = {
    execute("police_traffic", "truncate deviceinfo")
    execute("police_traffic", "insert into deviceinfo (gb_code, station_name) values (?, ?)", "G1", "北站")
    val out = try captured(hhh.main(Array())) finally stopSpark()
    assertTrue(out, out.contains("|gb_code|station_name|") && out.contains("|     G1|        北站|"))
  }

  @Test def lineMonthlyWritesMonthToDateRowsPerDayAndLine(): Unit = {
    execute("metro", "truncate line_monthly_flow")
    System.setProperty("input", inputFile(metroSample))
    line_monthly.main(Array())
    assertEquals(List("2017-05-02268 268 1 2 3 1", "2017-05-03260 260 1 0 1 0", "2017-05-03268 268 2 3 5 1"),
      rows("metro", "select id, line_id, in_flow, out_flow, total_flow, daily_avg_flow from line_monthly_flow order by id"))
  }

  @Test def metroMonthlyWritesMonthToDateRowsPerDay(): Unit = {
    execute("metro", "truncate metro_monthly_flow")
    System.setProperty("input", inputFile(metroSample))
    metro_monthly.main(Array())
    assertEquals(List("2017-05-02 1 2 3 1", "2017-05-03 3 3 6 2"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow from metro_monthly_flow order by id"))
  }
}
