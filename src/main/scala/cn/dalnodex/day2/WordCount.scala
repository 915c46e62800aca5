/*
 * Counts the words in three fixed lines, first by summing ones and then by group size.
 */
package cn.dalnodex.day2

object WordCount extends  App{

  val lines = List("hello tom hello jerry","hello jerry","hello kitty")
  val flat = lines.flatMap(_.split(" ")).map((_,1)).groupBy(_._1)
  /**
   * For example, hello sums to 3.
   */
  val map1 = flat.mapValues(_.foldLeft(0)(_+_._2))

  val map2 = flat.map(t=>(t._1,t._2.size)).toList.sortBy(_._2)

  println(flat)
  println(map1)
  println(map2)

}
