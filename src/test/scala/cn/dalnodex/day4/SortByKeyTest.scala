package cn.dalnodex.day4

import cn.dalnodex.TestSupport.{captured, stopSpark}
import org.junit.Assert._
import org.junit.Test

class SortByKeyTest {

  @Test def printsTheScoresInDescendingOrder(): Unit = {
    try {
      val out = captured(sortByKey.main(Array())).split("\n").map(_.trim).filter(_.nonEmpty).toList
      assertEquals(List("100: marry", "85: jack", "65: leo", "50: tom"), out)
    } finally stopSpark()
  }
}
