/*
 * Runs each bus job on busSample, seven records over two dates and two companies, after truncating
 * its table, and checks what it writes. The monthly jobs get the path through underDatum, the
 * others the plain temp path.
 */
package cn.dalnodex.bus

import cn.dalnodex.TestSupport._
import org.junit.Assert._
import org.junit.Test

class BusJobsTest {

  private val input = inputFile(busSample)

  @Test def busDailyFlowAppendsTheFlowOfEachDate(): Unit = {
    execute("bus_platform", "truncate bus_daily_flow")
    try bus_daily_flow.main(Array(input)) finally stopSpark()
    val out = rows("bus_platform", "select id, date, day, flow, month, year from bus_daily_flow order by date")
    assertEquals(2, out.size)
    // The id is the date, then the day's flow 4, then one to five digits the test leaves open.
    assertTrue(out.head, out.head.matches("2017-05-014\\d{1,5} 2017-05-01 1 4 5 2017"))
    assertTrue(out(1), out(1).matches("2017-05-033\\d{1,5} 2017-05-03 3 3 5 2017"))
  }

  @Test def companyDailyFlowAppendsTheFlowOfEachDateAndCompany(): Unit = {
    execute("bus_platform", "truncate company_daily_flow")
    try company_daily_flow.main(Array(input)) finally stopSpark()
    assertEquals(List("2017-05-01 巴士集团 3 1", "2017-05-01 东部公交 1 1", "2017-05-03 巴士集团 2 3", "2017-05-03 东部公交 1 3"),
      rows("bus_platform", "select date, company_name, flow, day from company_daily_flow order by date, flow desc"))
  }

  @Test def busMonthlyFlowWritesMonthToDateRowsPerDay(): Unit = {
    execute("bus_platform", "truncate bus_monthly_flow")
    bus_monthly_flow.main(Array(underDatum(input)))
    // Month to date: 4 by day 01 with 4/1 = 4, then 4 + 3 = 7 by day 03 with 7/3 = 2.
    assertEquals(List("2017-05-01 4 4 2017-05-01 5 2017", "2017-05-03 7 2 2017-05-03 5 2017"),
      rows("bus_platform", "select id, total_flow, avg_flow, date, month, year from bus_monthly_flow order by id"))
  }

  @Test def busMonthlyFlowNewWritesOneRowPerMonth(): Unit = {
    execute("bus_platform", "truncate bus_monthly_flow")
    bus_monthly_flow_new.main(Array(input))
    // One row for the month: 7 in all and 7/3 = 2, with source_day and date from day 03, the last
    // input day.
    assertEquals(List("2017-05 7 2 3 2017-05-03"),
      rows("bus_platform", "select id, total_flow, avg_flow, source_day, date from bus_monthly_flow"))
  }

  @Test def companyMonthlyFlowWritesMonthToDateRowsPerDayAndCompany(): Unit = {
    execute("bus_platform", "truncate company_monthly_flow")
    company_monthly_flow.main(Array(underDatum(input)))
    // Per company: 3 then 5 with 5/3 = 1; 1 then 2 with 2/3 = 0.
    assertEquals(List("2017-05-01巴士集团 3 3", "2017-05-01东部公交 1 1", "2017-05-03巴士集团 5 1", "2017-05-03东部公交 2 0"),
      rows("bus_platform", "select id, total_flow, avg_flow from company_monthly_flow order by date, total_flow desc"))
  }

  @Test def companyMonthlyFlowNewWritesOneRowPerMonthAndCompany(): Unit = {
    execute("bus_platform", "truncate company_monthly_flow")
    company_monthly_flow_new.main(Array(input))
    val out = rows("bus_platform", "select company_name, total_flow, avg_flow, source_day, date, id from company_monthly_flow order by total_flow desc")
    // The id is left out of the comparison; only its month prefix is checked.
    assertEquals(List("巴士集团 5 1 3 2017-05-03", "东部公交 2 0 3 2017-05-03"), out.map(_.split(" ").init.mkString(" ")))
    assertTrue(out.forall(_.split(" ").last.startsWith("2017-05")))
  }
}
