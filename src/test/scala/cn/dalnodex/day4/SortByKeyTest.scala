/*
 * Checks that sortByKey prints the scores highest first, then stops the SparkContext the job
 * leaves running.
 */
package cn.dalnodex.day4

import cn.dalnodex.TestSupport.{captured, lines, stopSpark}
import org.junit.Assert._
import org.junit.Test

class SortByKeyTest {

  @Test def printsTheScoresInDescendingOrder(): Unit = {
    try {
      assertEquals(List("100: marry", "85: jack", "65: leo", "50: tom"), lines(captured(sortByKey.main(Array()))))
    } finally stopSpark()
  }
}
