/*
 * A class and its companion read each other's private members; main renames a Dog and prints it.
 */
package cn.dalnodex.day2

class Dog {

  val id = 1
  private var name = "wangcai"

  def printName(): Unit = {
    //在Dog类中可以访问伴生对象Dog的私有属性
    println(Dog.CONSTANT + name)
  }
}

/**
  * 伴生对象
  */
object Dog {
  private val CONSTANT = "汪汪汪 : "

  def main(args: Array[String]) {
    val p = new Dog
    p.name="123"
    p.printName()
  }
}
