/*
 * Runs each metro job on metroSample, six records on days 02 and 03 over two lines, after
 * truncating its table, and checks the rows written. The monthly jobs get the path through
 * underDatum, the _new jobs the plain path.
 */
package cn.dalnodex.subway

import cn.dalnodex.TestSupport._
import org.junit.Assert._
import org.junit.Test

class SubwayJobsTest {

  private val input = inputFile(metroSample)

  @Test def lineMonthlyFlowWritesMonthToDateRowsPerDayAndLine(): Unit = {
    execute("metro", "truncate line_monthly_flow")
    line_monthly_flow.main(Array(underDatum(input)))
    assertEquals(List("2017-05-02268 268 1 2 3 1", "2017-05-03260 260 1 0 1 0", "2017-05-03268 268 2 3 5 1"),
      rows("metro", "select id, line_id, in_flow, out_flow, total_flow, daily_avg_flow from line_monthly_flow order by id"))
  }

  @Test def lineMonthlyFlowNewWritesOneRowPerMonthAndLine(): Unit = {
    execute("metro", "truncate line_monthly_flow")
    line_monthly_flow_new.main(Array(input))
    assertEquals(List("2017-05260 1 0 1 0 3 2017-05-03", "2017-05268 2 3 5 1 3 2017-05-03"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow, source_day, date from line_monthly_flow order by id"))
  }

  @Test def metroMonthlyFlowWritesMonthToDateRowsPerDay(): Unit = {
    execute("metro", "truncate metro_monthly_flow")
    metro_monthly_flow.main(Array(underDatum(input)))
    assertEquals(List("2017-05-02 1 2 3 1", "2017-05-03 3 3 6 2"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow from metro_monthly_flow order by id"))
  }

  @Test def metroMonthlyFlowNewWritesOneRowPerMonth(): Unit = {
    execute("metro", "truncate metro_monthly_flow")
    metro_monthly_flow_new.main(Array(input))
    // For the whole month, 6 over 3 days gives 2.
    assertEquals(List("2017-05 3 3 6 2 3 2017-05-03"),
      rows("metro", "select id, in_flow, out_flow, total_flow, daily_avg_flow, source_day, date from metro_monthly_flow"))
  }
}
