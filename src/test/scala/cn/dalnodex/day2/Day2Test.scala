/*
 * Runs the day2 demo mains with Console captured and checks the lines they print. Demos that pick
 * among values are checked against the whole set of allowed outputs, and WordCount's map output is
 * checked by contents rather than order.
 */
package cn.dalnodex.day2

import cn.dalnodex.TestSupport.{captured, lines}
import org.junit.Assert._
import org.junit.Test

class Day2Test {

  @Test def caseDemo1PrintsTheChineseNameOfItsPick(): Unit = {
    // Any of the three names passes, so the test holds whichever one the demo picks.
    assertTrue(Set("小明", "小红", "小王").contains(captured(CaseDemo1.main(Array())).trim))
  }

  @Test def caseDemo2PrintsTheTypeOfItsPick(): Unit = {
    assertTrue(Set("int", "string", "double", "nothing").contains(captured(CaseDemo2.main(Array())).trim))
  }

  @Test def caseDemo3MatchesTheListAndPrintsTheTuples(): Unit = {
    assertEquals(List("1,3,4", "List(8, 9, 5, 2)", "ABC", "ABC", "ABC", "1", "(1,2,3)", "(1,2,3)"),
      lines(captured(CaseDemo3.main(Array()))))
  }

  @Test def catPrintsItsName(): Unit = {
    assertEquals("cat", captured(Cat.main(Array())).trim)
  }

  @Test def dogPrintsTheCompanionConstantAndTheNameItSet(): Unit = {
    assertEquals("汪汪汪 : 123", captured(Dog.main(Array())).trim)
  }

  @Test def personPrintsBothNamesAndPop(): Unit = {
    assertEquals(List("9527 华安", "9527 唐伯虎", "pop"), lines(captured(Person.main(Array()))))
  }

  @Test def studentPrintsGenderOnConstructionThenItsFields(): Unit = {
    assertEquals(List("男", "zhang 15 男 19"), lines(captured(Student.main(Array()))))
  }

  @Test def wordCountCountsAndSortsTheWords(): Unit = {
    val out = lines(captured(WordCount.main(Array())))
    assertEquals(3, out.size)
    // Checked with contains, so neither the map entry order nor any surrounding text is pinned;
    // only the end of the sorted list, counts ascending, is fixed.
    assertTrue(out.head.contains("hello -> List((hello,1), (hello,1), (hello,1), (hello,1))"))
    assertTrue(out(1).contains("hello -> 4") && out(1).contains("jerry -> 2") && out(1).contains("tom -> 1"))
    assertTrue(out(2).endsWith("(jerry,2), (hello,4))"))
  }
}
