/*
 * Constructor parameters become fields, with private gender and id defaulting to 19.
 */
package cn.dalnodex.day2

class Student(val name: String, var age: Int, private val gender: String, var id: Int = 19) {

  // Runs during construction, so gender prints before main's own output.
  println(described())

  def described(): String = {
    gender
  }
}

object Student {

  def main(args: Array[String]): Unit = {
    val s = new Student("zhang", 13, "男")
    s.age = 15
    println(s.name + " " + s.age + " " + s.described() + " " + s.id)
  }
}
