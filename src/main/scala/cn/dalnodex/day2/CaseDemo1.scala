/*
 * Picks one of three names at random and prints its Chinese form by matching on string literals.
 */
package cn.dalnodex.day2

import scala.util.Random

object CaseDemo1 extends App {
  val arr = Array("xiaoming", "xiaohong", "xiaowang")

  val name = arr(Random.nextInt(arr.length))
  name match {
    case "xiaoming" => println("小明")
    case "xiaohong" => println("小红")
    case "xiaowang" => println("小王")
    case _ => println("nothing")
  }
}
