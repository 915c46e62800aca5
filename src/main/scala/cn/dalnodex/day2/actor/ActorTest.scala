/*
 * Starts two actors concurrently; each prints five numbered lines, pausing 200 ms between them, so
 * their output can interleave.
 */
package cn.dalnodex.day2.actor

import scala.actors.Actor

/**
  * 并发编程
  */
object actorTest extends App {
  MyActor1.start()
  MyActor2.start()
}

object MyActor1 extends Actor {
  override def act(): Unit = {
    for (i <- 1 to 5) {
      println("actor-1:" + i)
      // Blocks this actor's thread, giving the other actor time to print in between.
      Thread.sleep(200)
    }
  }
}

object MyActor2 extends Actor {
  override def act(): Unit = {
    for (i <- 1 to 5) {
      println("actor-2:" + i)
      Thread.sleep(200)
    }
  }
}
