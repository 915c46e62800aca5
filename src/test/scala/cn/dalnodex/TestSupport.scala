package cn.dalnodex

import _root_.java.io.ByteArrayOutputStream

/** Helpers shared by the job tests. */
object TestSupport {

  /** Runs body with Console output captured (threads started inside inherit it) and returns it. */
  def captured(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }

  /** Waits up to seconds for the text that text() gives to contain every one of parts. */
  def awaitText(seconds: Int, parts: String*)(text: => String): String = {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!parts.forall(text.contains) && System.currentTimeMillis() < end) Thread.sleep(100)
    text
  }
}
