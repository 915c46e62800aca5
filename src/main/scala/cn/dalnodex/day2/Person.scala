/*
 * Shows what a companion object can access: main reassigns name and the private gender, then
 * prints pop.
 */
package cn.dalnodex.day2

// val修饰的变量，只有get方法
// var修饰的变量，既有get也有set方法
// 私有的变量，get/set都是私有的
class Person {
  val id = "9527" //主构造器会执行这些语句
  var name = "华安"
  private var gender = "male"
  private val pop = "pop"
  def printPop(): Unit ={
    println(pop)
  }
}

object Person {
  def main(args: Array[String]) {
    val p = new Person //调用主构造器
    println(p.id+" "+p.name)
    p.name = "唐伯虎"
    println(p.id+" "+p.name)
    p.gender = "female"
    p.printPop()
  }
}
