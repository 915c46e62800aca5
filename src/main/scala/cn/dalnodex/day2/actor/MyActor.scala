/*
 * Runs an actor that handles start and stop strings one at a time; main sends both asynchronously
 * and does not wait.
 */
package cn.dalnodex.day2.actor

import scala.actors.Actor

//Actor类
class MyActor extends Actor{
  override def act(): Unit = {
    while(true){
      // Each pass blocks for one message, and unmatched strings stay queued.
      receive{
        case "start" => {println("starting") ; Thread.sleep(5000); println("started")}
        case "stop" => {println("stopping");Thread.sleep(5000);println("stopped")}
      }
    }
  }
}
object MyActor extends Serializable{

  def main(args: Array[String]): Unit = {

    //创建Actor
    val actor = new MyActor
    //启动Actor
    actor.start()
    //发送异步信息
    actor ! "start"
    actor ! "stop"

    println("消息发送完成！")
  }
}
