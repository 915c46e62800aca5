/*
 * Calling Cat("cat") invokes apply, which only prints the given name.
 */
package cn.dalnodex.day2

object Cat {
  def apply(name: String) = println(name)
  def main(args: Array[String]): Unit = {
    Cat("cat")
  }
}
