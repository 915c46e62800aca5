/*
 * Checks the monthly flow jobs against rows already stored. Each test seeds a table, writes card
 * records to a temp file, runs a job's main on it and compares the table read back in a fixed
 * order. The four metro jobs of the subway and day5 packages share one scenario in
 * addsToStoredAndLaterDays and differ only in how the input path reaches them. The bus jobs get
 * their own seeds, the _new jobs a row built on a later day, and the failure test expects a
 * SparkException and an empty table.
 */
package cn.dalnodex

import _root_.java.sql.Date

import cn.dalnodex.TestSupport._
import cn.dalnodex.bus._
import cn.dalnodex.day5.{line_monthly, metro_monthly}
import cn.dalnodex.subway._
import org.apache.spark.SparkException
import org.junit.Assert._
import org.junit.Test

/**
  * The rules the monthly jobs rest on: a stored day and every later day of the month grow by the
  * day's flow, a day between stored ones starts from the nearest earlier day, a _new job keeps the
  * date and source_day of a later stored day, and an unknown trade type or line name fails the job.
  */
class MonthlyFlowRulesTest {

  /**
   * Gives a java.sql.Date in May 2017 for the date columns, e.g. day(5) is 2017-05-05.
   */
  private def day(d: Int) = Date.valueOf("2017-05-%02d".format(d))

  private val in3 = metroRecord("2017-05-03", "地铁入站", "地铁一号线")
  private val out3 = metroRecord("2017-05-03", "地铁出站", "地铁一号线")
  private val in5 = metroRecord("2017-05-05", "地铁入站", "地铁一号线")

  // Stored: days 01 and 05; new: day 03 (one in, one out) and day 05 (one in).
  private def addsToStoredAndLaterDays(table: String, line: Seq[Any], run: String => Unit): Unit = {
    // The line table also takes line_id, and its ids carry the line id after the date, e.g.
    // 2017-05-01268; the metro table has neither.
    val cols = "id, month, year, in_flow, out_flow, total_flow, daily_avg_flow" + (if (line.isEmpty) "" else ", line_id")
    seed("metro", table, cols, Seq("2017-05-01" + line.mkString, 5, 2017, 4, 6, 10, 10) ++ line,
      Seq("2017-05-05" + line.mkString, 5, 2017, 8, 12, 20, 4) ++ line)
    run(inputFile(Seq(in3, out3, in5)))
    // Day 03 starts from day 01 (4, 6, 10) plus one entry and one exit, giving 5, 7, 12 and 12/3 =
    // 4. Day 05 adds that flow and its own entry to 8, 12, 20, giving 10, 13, 23 and 23/5 = 4 in
    // integer division.
    assertEquals(List("01 4 6 10 10", "03 5 7 12 4", "05 10 13 23 4").map("2017-05-" + _.replaceFirst(" ", line.mkString + " ")),
      rows("metro", s"select id, in_flow, out_flow, total_flow, daily_avg_flow from $table order by id"))
  }

  @Test def lineMonthlyFlowAddsToStoredAndLaterDays(): Unit =
    addsToStoredAndLaterDays("line_monthly_flow", Seq(268), f => line_monthly_flow.main(Array(underDatum(f))))

  @Test def metroMonthlyFlowAddsToStoredAndLaterDays(): Unit =
    addsToStoredAndLaterDays("metro_monthly_flow", Seq(), f => metro_monthly_flow.main(Array(underDatum(f))))

  /**
   * The day5 jobs read their input path from the input system property instead of args.
   */
  @Test def day5LineMonthlyAddsToStoredAndLaterDays(): Unit =
    addsToStoredAndLaterDays("line_monthly_flow", Seq(268), f => { System.setProperty("input", f); line_monthly.main(Array()) })

  @Test def day5MetroMonthlyAddsToStoredAndLaterDays(): Unit =
    addsToStoredAndLaterDays("metro_monthly_flow", Seq(), f => { System.setProperty("input", f); metro_monthly.main(Array()) })

  @Test def busMonthlyFlowAddsToStoredAndLaterDays(): Unit = {
    seed("bus_platform", "bus_monthly_flow", "id, date, month, year, total_flow, avg_flow",
      Seq("2017-05-01", day(1), 5, 2017, 10, 10), Seq("2017-05-05", day(5), 5, 2017, 20, 4))
    bus_monthly_flow.main(Array(underDatum(inputFile(Seq.fill(2)(busRecord("2017-05-03", "巴士集团")) :+ busRecord("2017-05-05", "巴士集团")))))
    // Day 03 is 10 + 2 = 12 with 12/3 = 4; day 05 is 20 + 2 + 1 = 23 with 23/5 = 4.
    assertEquals(List("2017-05-01 10 10", "2017-05-03 12 4", "2017-05-05 23 4"),
      rows("bus_platform", "select id, total_flow, avg_flow from bus_monthly_flow order by id"))
  }

  @Test def companyMonthlyFlowAddsToStoredAndLaterDaysOfTheSameCompany(): Unit = {
    seed("bus_platform", "company_monthly_flow", "id, company_name, date, month, year, total_flow, avg_flow",
      Seq("2017-05-01巴士集团", "巴士集团", day(1), 5, 2017, 10, 10), Seq("2017-05-05巴士集团", "巴士集团", day(5), 5, 2017, 20, 4),
      Seq("2017-05-05东部公交", "东部公交", day(5), 5, 2017, 7, 1))
    company_monthly_flow.main(Array(underDatum(inputFile(Seq.fill(2)(busRecord("2017-05-03", "巴士集团")) :+ busRecord("2017-05-05", "巴士集团")))))
    // The other company's day-05 row stays at 7 and 1, because only the rows of the company in the
    // input grow.
    assertEquals(List("2017-05-01巴士集团 10 10", "2017-05-03巴士集团 12 4", "2017-05-05东部公交 7 1", "2017-05-05巴士集团 23 4"),
      rows("bus_platform", "select id, total_flow, avg_flow from company_monthly_flow order by date, total_flow"))
  }

  // Stored: the month's row built on day 10; new: day 03.
  @Test def newJobsKeepTheDateAndSourceDayOfALaterStoredDay(): Unit = {
    val cols = "id, month, year, source_day, date, in_flow, out_flow, total_flow, daily_avg_flow"
    seed("metro", "line_monthly_flow", cols + ", line_id", Seq("2017-05268", 5, 2017, 10, day(10), 40, 60, 100, 10, 268))
    line_monthly_flow_new.main(Array(inputFile(Seq(in3, out3))))
    seed("metro", "metro_monthly_flow", cols, Seq("2017-05", 5, 2017, 10, day(10), 40, 60, 100, 10))
    metro_monthly_flow_new.main(Array(inputFile(Seq(in3, out3))))
    for (t <- Seq("line_monthly_flow", "metro_monthly_flow"))
      // This is the stored 40, 60, 100 plus one entry and one exit; source_day and date stay at
      // day 10.
      assertEquals(List("41 61 102 10 10 2017-05-10"), rows("metro", s"select in_flow, out_flow, total_flow, daily_avg_flow, source_day, date from $t"))

    seed("bus_platform", "bus_monthly_flow", "id, month, year, source_day, date, total_flow, avg_flow", Seq("2017-05", 5, 2017, 10, day(10), 100, 10))
    bus_monthly_flow_new.main(Array(inputFile(Seq.fill(2)(busRecord("2017-05-03", "巴士集团")))))
    seed("bus_platform", "company_monthly_flow", "id, company_name, month, year, source_day, date, total_flow, avg_flow",
      Seq("2017-05100", "巴士集团", 5, 2017, 10, day(10), 100, 10))
    company_monthly_flow_new.main(Array(inputFile(Seq.fill(2)(busRecord("2017-05-03", "巴士集团")))))
    for (t <- Seq("bus_monthly_flow", "company_monthly_flow"))
      assertEquals(List("102 10 10 2017-05-10"), rows("bus_platform", s"select total_flow, avg_flow, source_day, date from $t"))
  }

  private def fails(run: => Unit): Unit =
    // Only a SparkException passes; stopSpark runs either way, since a failed job may leave its
    // SparkContext running.
    try { run; fail("the job should fail") } catch { case _: SparkException => } finally stopSpark()

  @Test def anUnknownTradeTypeOrLineNameFailsTheJob(): Unit = {
    execute("metro", "truncate metro_monthly_flow")
    fails(metro_monthly_flow.main(Array(underDatum(inputFile(Seq(in3, metroRecord("2017-05-03", "地铁换乘", "地铁一号线")))))))
    // The valid entry in the same input must not be written either.
    assertEquals(Nil, rows("metro", "select id from metro_monthly_flow"))
    execute("metro", "truncate line_monthly_flow")
    fails(line_monthly_flow.main(Array(underDatum(inputFile(Seq(in3, metroRecord("2017-05-03", "地铁入站", "地铁六号线")))))))
    assertEquals(Nil, rows("metro", "select id from line_monthly_flow"))
  }
}
