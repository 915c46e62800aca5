/*
 * Demonstrates list shape matching, :: prepending and tuple destructuring.
 */
package cn.dalnodex.day2

object CaseDemo3 extends App {

  val lst = List(1, 3, 4)

  lst match {
    // List(1, 3, 4) fits this case first, so it prints 1,3,4.
    case 1 :: x :: y :: Nil => println(s"1,$x,$y")
    case 1 :: tail => println("1```")
  }

  println(8 :: 9 :: List(5, 2))

  //匹配元组
  println("ABC")
  val t1 = (1, 2, 3)
  println("ABC")
  val t2 = (1, 2, 3)
  println("ABC")
  val (a, b, c) = (1, 2, 3)
  println(a)
  println(t1)
  println(t2)

}
