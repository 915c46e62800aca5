/*
 * Checks the demo actors, which print from their own threads after main returns, by polling the
 * captured output until the expected last lines appear.
 */
package cn.dalnodex.day2.actor

import java.io.ByteArrayOutputStream

import cn.dalnodex.TestSupport.{awaitText, lines}
import org.junit.Assert._
import org.junit.Test

class ActorJobsTest {

  @Test def actorTestRunsBothActorsConcurrently(): Unit = {
    // The stream is captured by hand rather than with captured, because it must outlive main and
    // be read again while awaitText polls.
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(actorTest.main(Array()))
    val printed = lines(awaitText(5, "actor-1:5", "actor-2:5")(out.toString("UTF-8")))
    for (a <- List("actor-1", "actor-2")) assertEquals((1 to 5).map(a + ":" + _).toList, printed.filter(_.startsWith(a)))
    // start() returns at once, so the second actor begins before the first one ends.
    assertTrue(printed.indexOf("actor-2:1") < printed.indexOf("actor-1:5"))
  }

  @Test def myActorHandlesItsMessagesInOrderAfterMainReturns(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(MyActor.main(Array()))
    assertEquals(List("消息发送完成！", "starting", "started", "stopping", "stopped"),
      lines(awaitText(15, "stopped")(out.toString("UTF-8"))))
  }
}
