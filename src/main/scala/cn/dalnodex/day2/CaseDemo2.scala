/*
 * Prints the runtime type matched by a random element of a mixed array.
 */
package cn.dalnodex.day2

import scala.util.Random

object CaseDemo2 {

  def main(args: Array[String]): Unit = {
   val arr = Array("scala",1,0.2,CaseDemo1)
    val v = arr(Random.nextInt(arr.length))
    v match {
      case x:Int => println("int")
      case y:String => println("string")
      case z:Double => println("double")
      // Reached by the CaseDemo1 object element.
      case _ => println("nothing")

    }

  }

}
