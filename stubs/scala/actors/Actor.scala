/*
 * Stand-in for scala.actors.Actor, which is served only for Scala 2.11; this project builds on
 * Scala 2.12 (Spark 3.5 on JDK 17). It holds just the members that day2/actor calls: each actor
 * runs act() on a thread of its own and takes its messages from a mailbox, one at a time.
 */
package scala.actors

import java.util.concurrent.LinkedBlockingQueue

trait Actor {
  private val mailbox = new LinkedBlockingQueue[Any]()

  def act(): Unit

  //在自己的线程(非守护线程)上运行act，立即返回
  def start(): Actor = {
    new Thread(new Runnable { def run(): Unit = act() }).start()
    this
  }

  //把消息放入信箱
  def !(msg: Any): Unit = mailbox.put(msg)

  //等待下一条消息并交给f处理
  def receive[R](f: PartialFunction[Any, R]): R = f(mailbox.take())
}
